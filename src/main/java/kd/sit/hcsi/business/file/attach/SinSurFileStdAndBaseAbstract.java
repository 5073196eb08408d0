/*
 * Base of the services that write file standards and bases from request maps. invokeOperation is
 * the entry: it hands in the param service that converts and checks the maps, then runs the
 * pipeline of SinSurFileBaseAbstract. The helpers here complete the bases of a file before they
 * are built (default bases for the standard's other welfare types, insurance items of the
 * entries, links to the stored current bases) and package the outcome per request.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class SinSurFileStdAndBaseAbstract extends SinSurFileBaseAbstract {

    /**
     * 执行参保附件操作
     *
     * @param sinSurFileBaseParamService 参数转换与校验服务
     * @param params                     请求参数
     * @return 处理结果
     */
    public Map<String, Object> invokeOperation(SinSurFileBaseParamService sinSurFileBaseParamService, List<Map<String, Object>> params) {
        // The service is stored on the instance field before invokeOp runs; a later call on the
        // same instance replaces it.
        this.sinSurFileBaseParamService = sinSurFileBaseParamService;
        return invokeOp(params);
    }

    /**
     * 将操作失败的数据从成功数据中移入失败结果
     *
     * @param successSinSurFileBases 成功数据
     * @param operationResult        操作结果，为空时不处理
     */
    protected void dealOperationResult(List<SinSurFileBase> successSinSurFileBases, OperationResult operationResult) {
        // A null or successful operation result leaves the success list untouched.
        if (operationResult == null || operationResult.isSuccess()) {
            return;
        }
        // Indexes every error or validation message by the pk it refers to; when several messages
        // share a pk, the last one read is kept.
        Map<Object, String> errorByPkValue = new HashMap<>(16);
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            errorByPkValue.put(operateInfo.getPkValue(), operateInfo.getMessage());
        }
        // Removing through the iterator drops failed items from the caller's list in place, which
        // a for-each loop could not do without ConcurrentModificationException. Matching uses
        // equals between the base's Long pk and the info's pk value, and each removed item is
        // recorded as a failure with the EXCEPTION code and its message.
        Iterator<SinSurFileBase> iterator = successSinSurFileBases.iterator();
        while (iterator.hasNext()) {
            SinSurFileBase sinSurFileBase = iterator.next();
            String errorMsg = errorByPkValue.get(sinSurFileBase.getPkValue());
            if (errorMsg != null) {
                iterator.remove();
                setErrorSinSurFileBaseResult(sinSurFileBase, errorMsg, SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
            }
        }
    }

    /**
     * 补全台账后，将各台账关联到档案当前版本中同一福利类别的台账，按原台账更新
     *
     * @param allSinSurFileBases 档案编号-是否当前版本-台账
     * @param sinSurFileBase     待处理数据
     */
    protected void updateDBSinSurBases(Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases, SinSurFileBase sinSurFileBase) {
        // Default bases are added first so that they get linked to stored bases too. Stored bases
        // are found by file number under the true key; when the file has no entry, or nothing
        // under true, the bases keep no pk or boid.
        createDefaultSinSurBases(sinSurFileBase);
        Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFileBase.getSinSurFileNumber());
        List<DynamicObject> currentSinSurBases = sinSurFileBaseMap == null ? null : sinSurFileBaseMap.get(true);
        if (currentSinSurBases == null) {
            return;
        }
        for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
            for (DynamicObject currentSinSurBase : currentSinSurBases) {
                // A base is linked to the first stored base of the same welfare type: its pk and
                // boid then point at that record, and the break stops the search there.
                if (currentSinSurBase.getLong("welfaretype.id") != sinSurBase.getWelfareTypeId()) {
                    continue;
                }
                sinSurBase.setPkValue(currentSinSurBase.getLong("id"));
                sinSurBase.setBoId(currentSinSurBase.getLong("boid"));
                // Each detail entry takes the entryboid of the stored entry with the same
                // insurance property. If several stored entries share a property, the last one
                // wins; an entry with no match keeps its previous entryBoId.
                for (InsuranceItemEntry insuranceItemEntry : sinSurBase.getInsuranceItemEntries()) {
                    for (DynamicObject entry : currentSinSurBase.getDynamicObjectCollection("entryentity")) {
                        if (entry.getLong("insuranceprop.id") == insuranceItemEntry.getInsurancePropId()) {
                            insuranceItemEntry.setEntryBoId(entry.getLong("entryboid"));
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 补全台账：为参保标准中未传入的福利类别生成不参保的台账，并按福利类别与险种属性设置保险项目
     *
     * @param sinSurFileBase 待处理数据
     */
    protected void createDefaultSinSurBases(SinSurFileBase sinSurFileBase) {
        // Collects the welfare types already in the request so that only the standard's other
        // types get a default base.
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        Set<Long> welfareTypeIds = new HashSet<>(sinSurBases.size());
        for (SinSurBase sinSurBase : sinSurBases) {
            welfareTypeIds.add(sinSurBase.getWelfareTypeId());
        }
        Set<Long> sinSurStdWelfareTypeIds = getSinSurStdWelfareTypeId(Collections.singleton(sinSurFileBase.getSinSurStd()));
        // Skips a type that is already requested or is not part of the file's standard. For
        // example, if the standard covers types 1, 2 and 3 and the request has only 1, defaults
        // are built for 2 and 3, provided both are in this.welfareTypes.
        for (DynamicObject welfareType : this.welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");
            if (welfareTypeIds.contains(welfareTypeId) || !sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                continue;
            }
            // A default base copies the request's file, standard, file standard and dates, is
            // marked not insured, and gets one entry, without a value, per property id in
            // FILED_INSURANCE_TYPE_ATTR_MAP.
            SinSurBase sinSurBase = new SinSurBase();
            sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
            sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
            sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            sinSurBase.setWelfareType(welfareType);
            sinSurBase.setBsed(sinSurFileBase.getBsed());
            sinSurBase.setBsled(sinSurFileBase.getBsled());
            sinSurBase.setInsured(false);
            List<InsuranceItemEntry> insuranceItemEntries = new ArrayList<>(2);
            for (Long insurancePropId : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values()) {
                InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                insuranceItemEntry.setInsurancePropId(insurancePropId);
                insuranceItemEntries.add(insuranceItemEntry);
            }
            sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
            // Appending changes the request's own base list, so later steps and the result see the
            // defaults too.
            sinSurBases.add(sinSurBase);
        }
        // Item lookup runs over every base, requested and default, once all defaults exist.
        for (SinSurBase sinSurBase : sinSurBases) {
            sinSurBase.fillInsuranceItems(this.insuranceItemMap);
        }
    }

    /**
     * 档案台账中有、新参保标准中没有的福利类别
     *
     * @param sinSurFileBase  待处理数据
     * @param sinSurFileBases 档案的台账
     * @return 减少的福利类别id
     */
    protected Set<Long> getReduceWelfareTypeIds(SinSurFileBase sinSurFileBase, List<DynamicObject> sinSurFileBases) {
        // Each stored base whose welfare type is outside the new standard adds its type.
        // Duplicates collapse in the set, and an empty stored list gives an empty set.
        Set<Long> sinSurStdWelfareTypeIds = getSinSurStdWelfareTypeId(Collections.singleton(sinSurFileBase.getSinSurStd()));
        Set<Long> reduceWelfareTypeIds = new HashSet<>(16);
        for (DynamicObject dbSinSurBase : sinSurFileBases) {
            long welfareTypeId = dbSinSurBase.getLong("welfaretype.id");
            if (!sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                reduceWelfareTypeIds.add(welfareTypeId);
            }
        }
        return reduceWelfareTypeIds;
    }

    /**
     * 组装处理结果：每条成功数据的唯一编码与档案编号，每条失败数据的错误码与错误信息
     *
     * @param paramSize 请求数据条数
     * @return 处理结果
     */
    @Override
    protected Map<String, Object> dealResult(int paramSize) {
        // Success rows come first, then failure rows; each carries the request's unique code, file
        // number and first row index.
        List<Map<String, Object>> data = new ArrayList<>(paramSize);
        // A null success list, which means no successes were ever added, is treated as empty.
        List<SinSurFileBase> successSinSurFileBases = this.successSinSurFileBases == null ? new ArrayList<>() : this.successSinSurFileBases;
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            data.add(resultItem(sinSurFileBase, true, 0, ""));
        }
        for (FailSinSurFileBase failSinSurFileBase : this.sinSurFileBaseResult.getFailSinSurFileBases()) {
            data.add(resultItem(failSinSurFileBase.getSinSurFileBase(), false, failSinSurFileBase.getErrorCode(), failSinSurFileBase.getErrorMsg()));
        }
        // The call as a whole succeeds only if nothing failed and every request ended in the
        // success list. For example, 3 requests with 3 successes give code 0, while 3 requests
        // with 2 successes and 1 failure give the EXCEPTION code.
        boolean success = this.sinSurFileBaseResult.getFailSinSurFileBases().isEmpty() && successSinSurFileBases.size() == paramSize;
        return BaseResult.packageResult(success, success ? 0 : SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode(), "", data);
    }

    private Map<String, Object> resultItem(SinSurFileBase sinSurFileBase, boolean success, int errorCode, String message) {
        Map<String, Object> item = new HashMap<>(8);
        item.put("success", success);
        item.put(UNIQUE_CODE, sinSurFileBase.getUniqueCode());
        item.put(FILE_NUMBER, sinSurFileBase.getSinSurFileNumber());
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        // The row index comes from the first base only; a request without bases reports null.
        item.put(DATA_INDEX, sinSurBases == null || sinSurBases.isEmpty() ? null : sinSurBases.get(0).getRowIndex());
        item.put(ERROR_CODE, errorCode);
        item.put(MESSAGE, message);
        return item;
    }
}
