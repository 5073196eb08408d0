/*
 * Carries the base files whose item values an extension may rewrite, plus source and operation
 * type strings. Values are reached through file, then welfare-type entry, then item, and changed
 * with InsuranceItemDto.setInsurancePropValue, the only setter on that path.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.List;

import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;

/**
 * 社保基数档案挂接项设值事件：插件可改写各档案保险项目的值
 */
public class SinSurFileBaseReplaceNumValueEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<SinSurFileBaseDto> sinSurFileBaseDtos;
    private final String sourceType;
    private final String operationType;

    public SinSurFileBaseReplaceNumValueEvent(List<SinSurFileBaseDto> sinSurFileBaseDtos, String sourceType, String operationType) {
        this.sinSurFileBaseDtos = sinSurFileBaseDtos;
        this.sourceType = sourceType;
        this.operationType = operationType;
    }

    public List<SinSurFileBaseDto> getSinSurFileBaseDtos() {
        return sinSurFileBaseDtos;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getOperationType() {
        return operationType;
    }
}
