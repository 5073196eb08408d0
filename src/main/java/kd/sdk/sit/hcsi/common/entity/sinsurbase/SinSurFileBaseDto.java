/*
 * Groups one social insurance base file with its standard id and its entries, one per welfare
 * type. All three are fixed at construction, and the entry list is the same reference the caller
 * passed, so edits to its entries or items show through every holder.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.io.Serializable;
import java.util.List;

/**
 * 社保基数档案：档案、参保标准及各福利待遇类别的明细
 */
public class SinSurFileBaseDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long sinSurFileId;
    private final Long sinSurStdId;
    private final List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos;

    public SinSurFileBaseDto(Long sinSurFileId, Long sinSurStdId, List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos) {
        this.sinSurFileId = sinSurFileId;
        this.sinSurStdId = sinSurStdId;
        this.sinSurFileBaseEntDtos = sinSurFileBaseEntDtos;
    }

    public Long getSinSurFileId() {
        return sinSurFileId;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public List<SinSurFileBaseEntDto> getSinSurFileBaseEntDtos() {
        return sinSurFileBaseEntDtos;
    }
}
