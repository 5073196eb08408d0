/*
 * Writes history changes of bases that passed the history-change checks (one base per imported
 * row). Each base becomes a new version of the stored base version it was matched to: same business
 * object, file and file standard, from the row's effective date to that version's end date, with
 * the row's insured flag, description and property values. The new versions are saved through the
 * local "saveafteraudit" operation in one transaction.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

public class HisChangeSinSurBaseServiceImpl extends SinSurFileStdAndBaseAbstract {
    /**
     * 变更的社保基数版本
     */
    private final List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);

    @Override
    protected void parseDynamicObject(List<SinSurFileBase> sinSurFileBases) {
        Set<Long> welfareTypeIds = new HashSet<>(16);
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                welfareTypeIds.add(sinSurBase.getWelfareTypeId());
            }
        }
        this.welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        this.insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        this.successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                DynamicObject sinSurFileBaseVersion = sinSurBase.getSinSurFileBaseVersion();
                sinSurBase.setBoId(sinSurFileBaseVersion.getLong("boid"));
                sinSurBase.setSinSurFileStd(sinSurFileBaseVersion.getDynamicObject("sinsurfilestd"));
                sinSurBase.setBsled(sinSurFileBaseVersion.getDate("bsled"));
                sinSurBase.fillInsuranceItems(this.insuranceItemMap);
            }
            List<DynamicObject> sinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, sinSurFileBase.getSinSurBases());
            if (sinSurBaseDynamicObjects != null) {
                this.hisChangeSinSurBases.addAll(sinSurBaseDynamicObjects);
                this.successSinSurFileBases.add(sinSurFileBase);
            }
        }
    }

    @Override
    protected void doInvokeOp() {
        try (TXHandle txHandle = TX.required()) {
            try {
                dealOperationResult(this.successSinSurFileBases, hisChangeSinSurBase(this.hisChangeSinSurBases));
            } catch (Exception exception) {
                txHandle.markRollback();
                throw exception;
            }
        }
    }
}
