/*
 * The checks of a declaration-record run, on the DTOs of one IDclRecordType. Each check looks only
 * at the DTOs still valid; one that fails sets its message on the DTO's ErrMsg, which marks it
 * invalid so DclCalService skips it. Checks that pass fill the DTO with what they loaded (period,
 * company, rule, standards, the existing record), which the later checks and the save read.
 */
package kd.sit.hcsi.business.declare.service.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * Later checks read what earlier ones stored on the DTO. checkStdRefCompanyValid needs the end
 * date from checkPeriodValid, and checkDclRecordAuthorizedAndExisted reads the company object from
 * checkCompanyValid, so the caller runs those first.
 */
public class DclRecordValidator {
    /**
     * Message texts with resource keys "DclRecordValidator_0" to "_8", built by msg; {0} takes the
     * record name.
     */
    private static final SITI18NParam PERIOD_INVALID = msg("{0}：社保期间不存在、未审核或已禁用。", 0);
    private static final SITI18NParam COMPANY_INVALID = msg("{0}：参保单位不存在、未审核或已禁用。", 1);
    private static final SITI18NParam RULE_INVALID = msg("{0}：申报规则不存在、未审核或已禁用。", 2);
    private static final SITI18NParam OTHER_RULE_EXISTS = msg("{0}：该期间的参保单位已有其他申报规则的申报记录。", 3);
    private static final SITI18NParam NO_STANDARD = msg("{0}：参保单位在期间末没有生效的参保标准。", 4);
    private static final SITI18NParam NO_PERMISSION = msg("{0}：没有该参保单位申报记录的权限。", 5);
    private static final SITI18NParam RECORD_LOCKED = msg("{0}：申报记录已锁定，不能更新。", 6);
    private static final SITI18NParam RECORD_NOT_EXIST = msg("{0}：申报记录不存在。", 7);
    private static final SITI18NParam NAME_REPEATED = msg("{0}：申报记录名称已存在。", 8);

    private final IDclRecordType iDclRecordType;

    public DclRecordValidator(IDclRecordType iDclRecordType) {
        this.iDclRecordType = iDclRecordType;
    }

    private static SITI18NParam msg(String text, int index) {
        // The index becomes the key suffix; for example, index 3 gives "DclRecordValidator_3".
        return new SITI18NParam(text, "DclRecordValidator_" + index, "sit-hcsi-business");
    }

    private List<DclRecordDTO> validDTOs() {
        // Recomputed on each call, so a DTO failed by an earlier check drops out of every later
        // one. The DTOs are the caller's own objects, so setters act on them in place.
        return iDclRecordType.getDclRecordDTOS().stream().filter(dto -> !dto.getErrMsg().isInvalid())
                .collect(Collectors.toList());
    }

    private Map<Long, DynamicObject> load(String entity, Function<DclRecordDTO, Long> idOf, boolean enabledAndAudited) {
        // Ids are collected once for all valid DTOs and loaded in one query; null ids are dropped,
        // so a DTO without an id finds no entry and fails.
        Set<Long> ids = validDTOs().stream().map(idOf).filter(id -> id != null).collect(Collectors.toSet());
        return DclRecordHelper.queryEntityDy(entity, ids, enabledAndAudited).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    /** 期间：存在（更新申报记录时还须已审核、可用），并记下期间的起止日期。 */
    public void checkPeriodValid() {
        // The record-list flow also requires the period to be audited and enabled; the person-list
        // flow takes any period that exists.
        Map<Long, DynamicObject> periods = load("sitbs_sinsurperiod", DclRecordDTO::getCurrPeriodId, iDclRecordType.isUpdateDclRecordList());
        for (DclRecordDTO dto : validDTOs()) {
            // The map is keyed by the loaded id, so a missing or filtered-out period gives null
            // here.
            DynamicObject period = periods.get(dto.getCurrPeriodId());
            if (period == null) {
                dto.getErrMsg().setPeriodMsg(PERIOD_INVALID.loadKDString(dto.getDclRecordName()));
            } else {
                dto.setCurrPeriodDy(period);
                // The end date kept here is the date checkStdRefCompanyValid looks up standards
                // at.
                dto.setPeriodStartDate(period.getDate("startdate"));
                dto.setPeriodEndDate(period.getDate("enddate"));
            }
        }
    }

    /** 参保单位：存在（更新申报记录时还须已审核、可用）。 */
    public void checkCompanyValid() {
        Map<Long, DynamicObject> companies = load("sitbs_welfarepayer", DclRecordDTO::getCompanyId, iDclRecordType.isUpdateDclRecordList());
        for (DclRecordDTO dto : validDTOs()) {
            DynamicObject company = companies.get(dto.getCompanyId());
            if (company == null) {
                dto.getErrMsg().setCompanyMsg(COMPANY_INVALID.loadKDString(dto.getDclRecordName()));
            } else {
                dto.setCompanyDy(company);
            }
        }
    }

    /** 当前申报规则：已审核、可用；其来源版本为记录所用的规则版本。 */
    public void checkCurrDclRuleValid() {
        // Rules always have to be audited and enabled, whichever flow the run comes from.
        Map<Long, DynamicObject> rules = load("hcsi_sinsurdclrule", DclRecordDTO::getDclRuleId, true);
        for (DclRecordDTO dto : validDTOs()) {
            DynamicObject rule = rules.get(dto.getDclRuleId());
            if (rule == null) {
                dto.getErrMsg().setDclRuleMsg(RULE_INVALID.loadKDString(dto.getDclRecordName()));
            } else {
                dto.setDclRecordRuleDy(rule);
                // The source version is loaded without the audited/enabled filter. When it is not
                // found, the version is set to null and no error is recorded.
                dto.setDclRecordRuleVDy(DclRecordHelper.queryEntityDy("hcsi_sinsurdclrule",
                        Collections.singleton(rule.getLong("sourcevid")), false).stream().findFirst().orElse(null));
            }
        }
    }

    /** 同一期间、参保单位不能已有其他申报规则的申报记录。 */
    public void checkPeriodAndCompanyValid() {
        for (DclRecordDTO dto : validDTOs()) {
            QFilter filter = samePeriodAndCompany(dto);
            // Any normal record of the same period and company under another rule fails the DTO.
            // For example, asking for rule 100 while a record under rule 200 exists fails it.
            filter.and("sinsurdclrule", "!=", dto.getDclRuleId());
            if (!DclRecordHelper.queryNormalDclRecordsByQFilter(filter).isEmpty()) {
                dto.getErrMsg().setExistOtherDclRuleForSamePeriodAndCompanyMsg(OTHER_RULE_EXISTS.loadKDString(dto.getDclRecordName()));
            }
        }
    }

    /** 参保单位关联的参保标准：期间末生效的版本，至少一个。 */
    public void checkStdRefCompanyValid() {
        for (DclRecordDTO dto : validDTOs()) {
            // The map goes from standard business id to the version in force at the period end.
            // Its keySet and values iterate in the same order, so index i of the two lists below
            // belongs to the same standard.
            Map<Long, DynamicObject> stdBoIdAndVDy = SocialInsuranceCalHelper.getStdBoIdAndStdVDyMap(dto.getPeriodEndDate(), dto.getCompanyId());
            if (stdBoIdAndVDy.isEmpty()) {
                dto.getErrMsg().setStandardMsg(NO_STANDARD.loadKDString(dto.getDclRecordName()));
            } else {
                dto.setStandardBoIds(new ArrayList<>(stdBoIdAndVDy.keySet()));
                dto.setStandardVIds(stdBoIdAndVDy.values().stream().map(vDy -> vDy.getLong("id")).collect(Collectors.toList()));
            }
        }
    }

    /**
     * 权限与已有记录：参保单位的组织须在有权组织内；同一期间、单位、规则的记录已存在时改为更新它
     * （锁定的不能更新），不存在时为新记录分配 id。
     */
    public void checkDclRecordAuthorizedAndExisted() {
        Optional<List<Long>> permOrgs = DclRecordHelper.getDclRecordPermOrgs();
        // An empty Optional leaves orgIds null, which applies no org limit at all. A present but
        // empty list fails every DTO.
        Set<Long> orgIds = permOrgs.map(HashSet::new).orElse(null);
        for (DclRecordDTO dto : validDTOs()) {
            if (orgIds != null && !orgIds.contains(dto.getCompanyDy().getLong("org"))) {
                dto.getErrMsg().setDclRecordAuthorizedMsg(NO_PERMISSION.loadKDString(dto.getDclRecordName()));
                continue;
            }
            QFilter filter = samePeriodAndCompany(dto);
            filter.and("sinsurdclrule", "=", dto.getDclRuleId());
            // The filter matches period, company and rule, the same key checkPeriodAndCompanyValid
            // uses with the rule negated.
            List<DynamicObject> records = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);
            if (records.isEmpty()) {
                // A DTO asking to update a record that does not exist fails; a DTO for a new
                // record instead gets a fresh id from the "t_hcsi_dclrecord" sequence.
                if (dto.getUpdate()) {
                    dto.getErrMsg().setDclRecordMsg(RECORD_NOT_EXIST.loadKDString(dto.getDclRecordName()));
                } else {
                    dto.setDclRecordId(DB.genLongId("t_hcsi_dclrecord"));
                }
            } else if ("1".equals(records.get(0).getString("lockstatus"))) {
                dto.getErrMsg().setDclRecordMsg(RECORD_LOCKED.loadKDString(records.get(0).getString("name")));
            } else {
                // When a record is found, a DTO that came in as new is turned into an update of
                // it.
                dto.setUpdate(true);
                dto.setDclRecordId(records.get(0).getLong("id"));
                dto.setDclRecordDy(records.get(0));
            }
        }
    }

    private static QFilter samePeriodAndCompany(DclRecordDTO dto) {
        QFilter filter = new QFilter("period", "=", dto.getCurrPeriodId());
        filter.and("insuredcompany", "=", dto.getCompanyId());
        return filter;
    }

    /** 记录正被其他操作锁定时记下提示；未锁定的已有记录随即以本次操作加锁（新记录在保存后加锁）。 */
    public void checkDclRecordLockedAndLockIt(DclRecordDTO dclRecordDTO) {
        // New records have no stored object yet, so the lock lookup gets a null number.
        String number = dclRecordDTO.getDclRecordDy() == null ? null : dclRecordDTO.getDclRecordDy().getString("number");
        String lockInfo = DclRecordHelper.getLockInfo(dclRecordDTO.getDclRecordId(), number, dclRecordDTO.getOpKey(),
                iDclRecordType.isUpdateDclPersonList());
        // A non-null text means another operation holds the record; that text becomes the DTO's
        // message as it is.
        if (lockInfo != null) {
            dclRecordDTO.getErrMsg().setMutexLockMsg(lockInfo);
        } else if (dclRecordDTO.getUpdate()) {
            DclRecordHelper.mutexLockOperateKey(dclRecordDTO.getDclRecordId(), dclRecordDTO.getOpKey());
        }
    }

    /** 名称已被任一申报记录使用时记下提示并返回 true。 */
    public boolean checkNameRepeated(DclRecordDTO dclRecordDTO) {
        // Unlike the list checks, this takes one DTO and runs whether or not it is already
        // invalid.
        if (DclRecordHelper.isNameRepeated(dclRecordDTO.getDclRecordName())) {
            dclRecordDTO.getErrMsg().setNameRepeatedMsg(NAME_REPEATED.loadKDString(dclRecordDTO.getDclRecordName()));
            return true;
        }
        return false;
    }
}
