/*
 * Checks converted history base-change rows against the loaded main files, welfare types and base
 * records, and keeps only the rows that pass. validateBusiness reads shared fields that the
 * subclass's extractParam must fill first. The main one is allSinSurFileBases, which is keyed by
 * main-file number and holds current segments under true and history versions under false. While
 * checking, it attaches the matching history version and social security standard to each row for
 * later steps. getSinSurStdIds collects standard ids from that same shared state, and getFileObjs
 * lists the distinct main files of the accepted rows.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

/**
 * @DESCRIPTION 历史数据缴纳-修改参数
 */
public abstract class HisChangeSinSurBaseParamAbstract extends SinSurFileBaseParamAbstract {

    private static final Log LOGGER = LogFactory.getLog(HisChangeSinSurBaseParamAbstract.class);
    /**
     * 校验业务数据
     */
    @Override
    public void validateBusiness() {
        // 并组成符合要求的数据集合

        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        // 同主档下的参保记录的福利类型不能相同
        Map<Long, Set<Long>> sinSurFileWelfareTypes = new HashMap<>(this.successSinSurFileBases.size());

        // Every failure records an error on the whole SinSurFileBase and jumps here to the next
        // one. A SinSurFileBase is added to the kept list only when all of its SinSurBase entries
        // pass every check.
        sinSurFileBaseLoop:
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                // 社保主档
                DynamicObject sinSurFile = sinSurBase.getSinSurFile();
                // A row whose file number matched no loaded main file arrives with a null file. It
                // gets the same no-status error as a file in another status.
                if (sinSurFile == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS);

                    continue sinSurFileBaseLoop;
                }
                // Only main files whose status string equals C go further; any other status gives
                // SIN_SUR_FILE_NO_STATUS.
                Long sinSurFileId = sinSurBase.getSinSurFileId();
                // 仅处理状态为 C 的主档
                if (!HRStringUtils.equals("C", sinSurFile.getString("status"))) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS);

                    continue sinSurFileBaseLoop;
                }
                // 社保福利类型
                DynamicObject welfareType = sinSurBase.getWelfareType();
                if (welfareType == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_NOT_EXISTS);

                    continue sinSurFileBaseLoop;
                }
                Long welfareTypeId = sinSurBase.getWelfareTypeId();
                // getOrDefault returns a new set for a file seen for the first time, and the put
                // below stores it. The map is kept across all rows, not per row.
                Set<Long> sinSurFileWelfareTypeIds = sinSurFileWelfareTypes.getOrDefault(sinSurFileId, new HashSet<>(16));
                // Set.add returns false for a pair already seen. With two rows for file 1001 and
                // welfare type 7, the second row fails as a repeated welfare type.
                if (!sinSurFileWelfareTypeIds.add(welfareTypeId)) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.FILE_REPEAT_WELFARE_TYPE);

                    continue sinSurFileBaseLoop;
                }
                // The pair is stored before the later checks. It therefore stays taken even when
                // this row fails one of those checks and is dropped.
                sinSurFileWelfareTypes.put(sinSurFileId, sinSurFileWelfareTypeIds);

                // 校验生效日期基本段
                if (sinSurBase.getBsed().after(SinSurFileStdServiceHelper.generateBsledDate())) {
                    // Reached only when the effective date is strictly later than the date from
                    // generateBsledDate; an equal date passes.
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_EXCEED);

                    continue sinSurFileBaseLoop;
                }
                String description = sinSurBase.getDescription();
                // The limit applies to the trimmed text. A description with 101 characters between
                // its spaces fails and one with 100 passes. An empty or null description is not
                // checked.
                if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DESCRIPTION_OVER_SIZE);

                    continue sinSurFileBaseLoop;
                }

                // 社保基数段
                Map<Boolean, List<DynamicObject>> dbSinSurFileBases = allSinSurFileBases.get(sinSurFile.getString("number"));
                // 当前参保段
                List<DynamicObject> currentSinSurFileBases = dbSinSurFileBases.get(true);
                // Without current segments for this main file there is nothing to change, so the
                // row fails as a missing history base.
                if (currentSinSurFileBases == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.HIS_SIN_SUR_FILE_BASE_NOT_EXISTS);

                    continue sinSurFileBaseLoop;
                }
                // Picks the current segment for this welfare type id from the file's current
                // segments. Null means the file has no base for that type.
                DynamicObject currentSinSurFileBase = getSinSurBase(welfareType.getLong("id"), currentSinSurFileBases);

                if (currentSinSurFileBase == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASE_NOT_EXISTS);

                    continue sinSurFileBaseLoop;
                }
                Date bsed = sinSurBase.getBsed();
                // The new effective date may not come before the segment's firstbsed; an equal
                // date is allowed. The error text carries firstbsed formatted with the
                // hcsi_sinsurbase field format.
                if (bsed.compareTo(currentSinSurFileBase.getDate("firstbsed")) < 0) {
                    String firstBsedStr = HRInteDateTimeUtil.formatDate("hcsi_sinsurbase", "firstbsed", currentSinSurFileBase.getDate("firstbsed"));
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_BEFORE_FIRST_BSED,firstBsedStr);
                    continue sinSurFileBaseLoop;
                }

                // 历史参保记录
                List<DynamicObject> sinSurFileBaseVersions = dbSinSurFileBases.get(false);

                // History versions sit under the false key. Without them no version can be
                // matched.
                if (sinSurFileBaseVersions == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.HIS_SIN_SUR_FILE_BASE_NOT_EXISTS);
                    continue sinSurFileBaseLoop;
                }

                // Finds the history version of this welfare type that matches the row's effective
                // date. The row fails if there is none.
                DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurBase.getBsed(), sinSurFileBaseVersions, welfareType.getLong("id"));

                if (sinSurFileBaseVersion == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.HIS_SIN_SUR_FILE_BASE_NOT_EXISTS);
                    continue sinSurFileBaseLoop;
                }

                // Kept on the row for later steps; the standard below is also read from this
                // version.
                sinSurBase.setSinSurFileBaseVersion(sinSurFileBaseVersion);
                // 校验参保属性
                if (validateInSurAnceProp(sinSurBase, sinSurFileBase) || validateMustInputInSurAnceProp(sinSurBase, sinSurFileBase)) {
                    continue sinSurFileBaseLoop;
                }

                // 查询社保基数档案的社保标准
                DynamicObject sinSurStd = sinSurFileBaseVersion.getDynamicObject("sinsurstd");
                // A version without a standard fails, and the message names the file number and
                // welfare type name.
                if (sinSurStd == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_STD_NO_MATCH_WELFARE,
                            sinSurBase.getSinSurFileNumber(), sinSurBase.getWelfareTypeName());
                    continue sinSurFileBaseLoop;
                }

                // The truncation code is set only after a standard has been attached to the row.
                sinSurBase.setSinSurStd(sinSurStd);
                // 设置截尾码
                getHisSinSurBaseTruncationCode(sinSurBase);

                //校验险种属性文本类型长度
                if (validateInsurancePropValueLength(sinSurBase, sinSurFileBase)) {
                    // A true result from the text-length check on property values drops the row,
                    // again with no error recorded here.
                    continue sinSurFileBaseLoop;
                }

            }

            //赋值
            successSinSurFileBases.add(sinSurFileBase);

        }

        // Replacing the field leaves only rows that passed every check for the steps that follow.
        this.successSinSurFileBases = successSinSurFileBases;

        LOGGER.info("validateBusiness success");

    }

    /**
     * 查询社保基数档案的社保标准
     *
     * @return 社保标准ID集合
     */
    protected Set<Long> getSinSurStdIds() {
        Set<Long> sinSurStdIds = new HashSet<>(16);
        // Walks every loaded main file, not just the accepted rows, and reads standards from
        // history versions only. The set removes repeats when several versions share one standard.
        for (Map.Entry<String, Map<Boolean, List<DynamicObject>>> entry : allSinSurFileBases.entrySet()) {
            Map<Boolean, List<DynamicObject>> value = entry.getValue();
            // Null maps, null history lists and versions without a standard are skipped instead of
            // failing.
            if (value == null) {
                continue;
            }
            List<DynamicObject> sinSurFileBaseVersions = value.get(false);
            if (sinSurFileBaseVersions == null) {
                continue;
            }
            for (DynamicObject sinSurFileBaseVersion : sinSurFileBaseVersions) {
                DynamicObject sinSurStd = sinSurFileBaseVersion.getDynamicObject("sinsurstd");
                if (sinSurStd == null) {
                    continue;
                }
                sinSurStdIds.add(sinSurStd.getLong("id"));
            }
        }
        return sinSurStdIds;
    }

    @Override
    protected List<DynamicObject> getFileObjs() {
        // Returns an empty list when no accepted rows are stored yet.
        if (successSinSurFileBases == null) {
            return Collections.emptyList();
        }
        Set<Long> fileIds = new HashSet<>(successSinSurFileBases.size());
        List<DynamicObject> files = new ArrayList<>(successSinSurFileBases.size());
        for (SinSurFileBase successSinSurFileBase : successSinSurFileBases) {
            List<SinSurBase> sinSurBases = successSinSurFileBase.getSinSurBases();
            if (sinSurBases == null) {
                continue;
            }
            for (SinSurBase sinSurBase : sinSurBases) {
                DynamicObject sinSurFile = sinSurBase.getSinSurFile();
                long fileId = sinSurFile.getLong("id");
                // Each file is listed once, in order of first appearance. Rows for files 5, 5 and
                // 9 give files 5 and 9.
                if (!fileIds.add(fileId)) {
                    continue;
                }
                files.add(sinSurFile);
            }
        }
        return files;
    }

}
