/*
 * Business checks shared by the interface requests that save or change a file's standard and
 * bases, run after the requests are converted and their records loaded. Each request is checked as
 * a whole: the file must exist, be requested once and not be submitted; the standard must exist,
 * be one that the file's payer refers to on the effective date and have a version then; each base
 * must be of a welfare type of that standard, once per request, start on the same date as the
 * standard, and carry the insurance properties and values its type needs; the file's person must
 * have insurance person information at the payer's place of welfare on that date. The first failed
 * check records the request's failure and the request drops out. Each checked base entry gets the
 * insurance item of its type and property.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

public abstract class SinSurFileStdAndBaseParamAbstract extends SinSurFileBaseParamAbstract {

    @Override
    public void validateBusiness() {
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        Set<Long> sinSurFileIds = new HashSet<>(this.successSinSurFileBases.size());
        Set<Long> personIds = new HashSet<>(16);
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            if (sinSurFileBase.getSinSurFile() != null) {
                personIds.add(sinSurFileBase.getSinSurFile().getLong("person.id"));
            }
        }
        // 人员 - 参保地 - 社保人员信息版本
        Map<Long, Map<Long, List<DynamicObject>>> sinSurPersonVersions = querySinSurPersonVersions(personIds);
        sinSurFileBaseLoop:
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            if (sinSurFile == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NOT_EXISTS);
                continue;
            }
            String sinSurFileNumber = sinSurFile.getString("number");
            if (!sinSurFileIds.add(sinSurFile.getLong("id"))) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE);
                continue;
            }
            if (HRStringUtils.equals("B", sinSurFile.getString("status"))) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SUBMIT_FILE, sinSurFileNumber);
                continue;
            }
            DynamicObject sinSurStd = sinSurFileBase.getSinSurStd();
            if (sinSurStd == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_STD_NOT_EXISTS);
                continue;
            }
            if (sinSurFileBase.getBsed().after(SinSurFileStdServiceHelper.generateBsledDate())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_EXCEED);
                continue;
            }
            if (!validateSinSurStd(sinSurFileBase.getBsed(), sinSurFileBase.getSinSurStdId(), sinSurFile.getLong("welfarepayer.id"), welfarePayerSinSurStd)
                    || getSinSurStdVersion(sinSurStd, sinSurFileBase.getBsed()) == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.MIS_MATCH_SIN_SUR_STD);
                continue;
            }
            Set<Long> sinSurStdWelfareTypeIds = getSinSurStdWelfareTypeId(Collections.singletonList(sinSurStd));
            Set<Long> welfareTypeIds = new HashSet<>(16);
            Map<Long, List<DynamicObject>> personVersionsByPlace = sinSurPersonVersions.get(sinSurFile.getLong("person.id"));
            Long placeOfWelfareId = placeOfWelfareIds.get(sinSurFile.getLong("welfarepayer.id"));
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                DynamicObject welfareType = sinSurBase.getWelfareType();
                if (welfareType == null || !sinSurStdWelfareTypeIds.contains(welfareType.getLong("id"))) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NOT_CONTAINS_WELFARE_TYPE);
                    continue sinSurFileBaseLoop;
                }
                if (!welfareTypeIds.add(welfareType.getLong("id"))) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.REPEAT_WELFARE_TYPE);
                    continue sinSurFileBaseLoop;
                }
                if (!HRDateTimeUtils.format(sinSurBase.getBsed(), "yyyy-MM-dd").equals(HRDateTimeUtils.format(sinSurFileBase.getBsed(), "yyyy-MM-dd"))) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SAME_BSED);
                    continue sinSurFileBaseLoop;
                }
                String description = sinSurBase.getDescription();
                if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DESCRIPTION_OVER_SIZE);
                    continue sinSurFileBaseLoop;
                }
                if (validateInSurAnceProp(sinSurBase, sinSurFileBase) || validateMustInputInSurAnceProp(sinSurBase, sinSurFileBase)) {
                    continue sinSurFileBaseLoop;
                }
                // 设置截尾码
                getTruncationCode(sinSurBase, sinSurFileBase);
                if (validateInsurancePropValueLength(sinSurBase, sinSurFileBase)) {
                    continue sinSurFileBaseLoop;
                }
                // 档案人员在参保地需存在生效日期所在的社保人员信息
                if (personVersionsByPlace == null || getDynamicObjectVersion(personVersionsByPlace.get(placeOfWelfareId), sinSurBase.getBsed()) == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NOT_UNIQUENESS, sinSurFileNumber, welfareType.getString("name"));
                    continue sinSurFileBaseLoop;
                }
                sinSurBase.fillInsuranceItems(this.insuranceItemMap);
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
    }

    @Override
    protected List<DynamicObject> getFileObjs() {
        List<DynamicObject> files = new ArrayList<>(this.successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            files.add(sinSurFileBase.getSinSurFile());
        }
        return files;
    }
}
