/*
 * Resolves the primary position (depemp) and its administrative organization for social insurance
 * file records, keyed by employee. validateSinSurFileDemEmp splits files into two groups. Files
 * that already name a position go to validateDemEmp, which checks them against hrpi_depemp rows.
 * Files without one go to setSinSurFileDepEmp, which picks a position from the person-org
 * relations that queryListEmpposorgrels fetches from the hrpi service. Each failure becomes a map
 * holding the file, an error code from F015 to F018 and a localized message, while successes are
 * written back onto the DynamicObject itself. updateSinSurFileDemEmp makes a similar selection on
 * plain maps, against a date chosen from the file's status.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 根据员工id，确定主要岗位、行政组织的工具类
 */
public class SinSurFileDepEmpHelper implements SinsurFileConstants {

    private final static Log logger = LogFactory.getLog(SinSurFileDepEmpHelper.class);

    private static final String END_DATE = "enddate";
    private static final String START_DATE = "startdate";
    private static final String BUSINESS_STATUS = "businessstatus";

    /** 业务状态_有效 */
    private static final String BUSINESS_STATUS_EFFECT = "1";
    /** 业务状态_失效 */
    private static final String BUSINESS_STATUS_LOSE = "2";

    /**
     * 是否主要职位
     */
    private static final String IS_PRIMARY = "isprimary";
    /** 是否主要职位_是 */
    private static final String IS_PRIMARY_YES = "1";

    /**
     * 判断社保档案中的主要岗位信息
     */
    public static List<Map<String, Object>> validateSinSurFileDemEmp(List<DynamicObject> sinSurFiles, String dataSrc) {
        // Files are split on depemp.id: 0 means no position was filled in, so one must be looked
        // up rather than checked.
        List<DynamicObject> sinSurFileDepEmps = new ArrayList<>(sinSurFiles.size());
        List<DynamicObject> sinSurFileNoDepEmps = new ArrayList<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            long demEmpId = sinSurFile.getLong("depemp.id");
            if (demEmpId == 0) {
                sinSurFileNoDepEmps.add(sinSurFile);
            } else {
                sinSurFileDepEmps.add(sinSurFile);
            }
        }

        //校验有主要岗位的社保档案
        List<Map<String, Object>> validateDemEmpResult = validateDemEmp(sinSurFileDepEmps);

        //给未填写主要岗位的社保档案，设置主要岗位
        List<Map<String, Object>> setSinSurFileDepEmpResult = setSinSurFileDepEmp(sinSurFileNoDepEmps, dataSrc);

        // All validation errors come first in the returned list, followed by the lookup errors.
        validateDemEmpResult.addAll(setSinSurFileDepEmpResult);
        return validateDemEmpResult;
    }

    /**
     * Checks files that already name a position, and reports every mismatch as an error map. The
     * position must exist in hrpi_depemp with datastatus 1 or 2, or the file gets F015. It must
     * also belong to the same employee as the file, or the file gets F016. On success only the
     * file's adminorg is replaced with the position's organization.
     */
    public static List<Map<String, Object>> validateDemEmp(List<DynamicObject> sinSurFiles) {
        List<Map<String, Object>> result = new ArrayList<>(sinSurFiles.size());
        // Grouping by position id lets one query cover all files and produces one error per file
        // that references a missing position.
        Map<Long, List<DynamicObject>> sinSurFileGroupByDepEmpId = sinSurFiles.stream().collect(Collectors.groupingBy(sinSurFile -> sinSurFile.getLong("depemp.id")));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_depemp");
        DynamicObjectCollection depEmpCollection = helper.queryOriginalCollection("id,number,adminorg,employee", new QFilter[]{new QFilter("id", "in", sinSurFileGroupByDepEmpId.keySet()),
                new QFilter("datastatus", "in", new String[]{"1", "2"})});

        // The merge function keeps the first row if an id comes back twice, so toMap does not
        // throw on duplicates.
        Map<Long, DynamicObject> depEmpById = depEmpCollection.stream().collect(Collectors.toMap(depEmp -> depEmp.getLong("id"), depEmp -> depEmp, (o1, o2) -> o1));
        for (Map.Entry<Long, List<DynamicObject>> sinSurFileEntry : sinSurFileGroupByDepEmpId.entrySet()) {
            Long depEmpId = sinSurFileEntry.getKey();
            DynamicObject depEmp = depEmpById.get(depEmpId);
            List<DynamicObject> sinSurFileEntryValue = sinSurFileEntry.getValue();
            if (depEmp == null) {
                for (DynamicObject sinSurFile : sinSurFileEntryValue) {
                    // For example, files A and B that both reference an absent position 42 yield
                    // two F015 entries, each quoting 42.
                    result.add(buildErrorResult(sinSurFile, "F015", MessageFormat
                            .format(ResManager.loadKDString("主要岗位：{0}，数据不存在或者不符合字段筛选条件。", "SinSurFileDepEmpHelper_0", "sit-hcsi-business"), depEmpId)));
                }
                continue;
            }
            // The raw query returns the employee as a plain id, hence getLong("employee") here
            // against getLong("employee.id") on the file.
            long depEmpEmployeeId = depEmp.getLong("employee");
            for (DynamicObject sinSurFile : sinSurFileEntryValue) {
                long sinSurFileEmployeeId = sinSurFile.getLong("employee.id");
                //对比人员与主要岗位对应的人员是否一致
                if (depEmpEmployeeId != sinSurFileEmployeeId) {
                    result.add(buildErrorResult(sinSurFile, "F016", MessageFormat
                            .format(ResManager.loadKDString("当前档案：{0}中，不存在主要岗位：{1}，请重新填写。", "SinSurFileDepEmpHelper_1", "sit-hcsi-business"),
                                    sinSurFile.get("employee.empnumber"),
                                    depEmp.getString("number"))));
                    continue;
                }
                //设置社保档案的行政组织
                setAdminOrg(sinSurFile, depEmp.getLong("adminorg"));
            }
        }
        return result;
    }


    /**
     * Handles files without a position, using one service call to fetch the relations of all their
     * employees. For each file it keeps the relations that are both primary and effective, and
     * falls back by dataSrc when there are none. It then sorts the candidates and writes the first
     * one's depemp and adminorg onto the file. A file with no relation map gets F017, and a file
     * left with no candidate gets F018.
     */
    public static List<Map<String, Object>> setSinSurFileDepEmp(List<DynamicObject> sinSurFiles, String dataSrc) {
        List<Map<String, Object>> result = new ArrayList<>(sinSurFiles.size());
        long t1 = System.currentTimeMillis();
        Map<Long, List<Map<String, Object>>> listPersonEmpOrgRels = queryListEmpposorgrels(sinSurFiles);
        long t2 = System.currentTimeMillis();
        logger.info("sinSurFiles.size{},queryListEmpposorgrels:{}ms", sinSurFiles.size(), t2 - t1);
        for (DynamicObject sinSurFile : sinSurFiles) {
            long employeeId = sinSurFile.getLong("employee.id");
            List<Map<String, Object>> personEmpOrgRels = listPersonEmpOrgRels.get(employeeId);
            // A null list appears only when the service result or its data map was null. When data
            // is present, every requested id gets a list, possibly empty, and an empty list ends
            // in F018 instead.
            if (personEmpOrgRels == null) {
                result.add(buildErrorResult(sinSurFile, "F017", ResManager
                        .loadKDString("未匹配到所填写的员工的主要岗位，请补充员工主要岗位业务编码后重试。", "SinSurFileDepEmpHelper_2", "sit-hcsi-business")));
                logger.error("当前档案：{}，企业人：{}，未查询到主要岗位", sinSurFile.get("employee.empnumber"), employeeId);
                continue;
            }
            logger.info("personEmpOrgRels.size{}", personEmpOrgRels.size());
            List<Map<String, Object>> depEmpRels = getDepEmpRels(personEmpOrgRels);
            if (depEmpRels.isEmpty()) {
                // Fallback when nothing is both primary and effective. API accepts every relation
                // regardless of status or primary flag. IMPORT keeps the primary ones regardless
                // of business status. Any other dataSrc keeps the empty list and ends in F018.
                if ("API".equals(dataSrc)) {
                    depEmpRels = personEmpOrgRels;
                } else if ("IMPORT".equals(dataSrc)) {
                    depEmpRels = personEmpOrgRels.stream().filter(SinSurFileDepEmpHelper::isPrimary).collect(Collectors.toList());
                }
            }
            if (depEmpRels.size() == 0) {
                result.add(buildErrorResult(sinSurFile, "F018", MessageFormat
                        .format(ResManager.loadKDString("当前档案：{0}中，不存在符合字段筛选条件的主要岗位。", "SinSurFileDepEmpHelper_3", "sit-hcsi-business"),
                                sinSurFile.get("employee.empnumber"))));
                logger.error("当前档案：{}，企业人：{}，未查询到条件范围内的主要岗位。", sinSurFile.get("employee.empnumber"), employeeId);
                continue;
            }
            // After sorting, the relation with the latest end date, and then the latest
            // createtime, sits at index 0 and is the one applied.
            sortDepEmp(depEmpRels);
            Map<String, Object> personEmpOrgRel = depEmpRels.get(0);
            setDepEmpAndAmindOrg(sinSurFile, personEmpOrgRel);
        }
        return result;
    }


    /**
     * 根据员工id，获取社保档案唯一的已生效主要岗位
     */
    public static Map<String, Object> setSinSurFileDepEmp(DynamicObject sinSurFile) {
        // Returns a relation only when exactly one primary, effective relation exists; zero or
        // several give null. The file passed in is never modified.
        Map<Long, List<Map<String, Object>>> listPersonEmpOrgRels = queryListEmpposorgrels(Lists.newArrayList(sinSurFile));
        long employeeId = sinSurFile.getLong("employee.id");
        List<Map<String, Object>> personEmpOrgRels = listPersonEmpOrgRels.get(employeeId);
        List<Map<String, Object>> depEmpRels = getDepEmpRels(personEmpOrgRels);
        if (depEmpRels == null || depEmpRels.size() != 1) {
            return null;
        }
        return depEmpRels.get(0);
    }


    /**
     * Works on maps carrying employeeId (cast directly to Long), number, sinsurstatus, bsled and
     * bsed. A map gets depemp and adminorg put into it when a relation is found; otherwise the
     * case is logged and the map is left unchanged.
     */
    public static void updateSinSurFileDemEmp(List<Map<String, Object>> sinSurFileMap) {
        List<Long> employeeIds = sinSurFileMap.stream().map(sinSurFile -> (Long) sinSurFile.get("employeeId")).collect(Collectors.toList());
        Map<Long, List<Map<String, Object>>> listPersonEmpOrgRels = queryListEmpposorgrelsByEmployeeId(employeeIds);

        for (Map<String, Object> sinSurFile : sinSurFileMap) {
            long employeeId = (Long) sinSurFile.get("employeeId");
            List<Map<String, Object>> personEmpOrgRels = listPersonEmpOrgRels.get(employeeId);
            if (personEmpOrgRels == null || personEmpOrgRels.size() == 0) {
                logger.error("当前档案：{}，企业人：{}，未查询到主要岗位", sinSurFile.get("number"), employeeId);
                continue;
            }
            //生效
            String sinSurStatus = (String) sinSurFile.get("sinsurstatus");
            Date date;
            // The reference date is bsled when the status is normal and bsed for any other status.
            if (HRStringUtils.equals("normal", sinSurStatus)) {
                date = (Date) sinSurFile.get("bsled");
            } else {//失效
                date = (Date) sinSurFile.get("bsed");
            }

            // First pass keeps primary relations whose start-to-end range contains the reference
            // date, both ends inclusive. A missing isprimary defaults to "0". For example, a range
            // from Jan 1 to Dec 31 matches a date of Dec 31.
            List<Map<String, Object>> depEmpRels = new ArrayList<>(10);
            for (Map<String, Object> personEmpOrgRel : personEmpOrgRels) {
                Object startDateDateObj = personEmpOrgRel.get(START_DATE);
                Object endDateObj = personEmpOrgRel.get(END_DATE);
                if (startDateDateObj == null || endDateObj == null) {
                    continue;
                }
                Date startDate;
                Date endDate;
                try {
                    startDate = (Date) startDateDateObj;
                    endDate = (Date) endDateObj;
                    //主要岗位
                    if (startDate.getTime() <= date.getTime() && endDate.getTime() >= date.getTime()) {
                        if (IS_PRIMARY_YES.equals(personEmpOrgRel.getOrDefault(IS_PRIMARY, "0"))) {
                            depEmpRels.add(personEmpOrgRel);
                        }
                    }
                } catch (Exception exception) {
                    logger.error("setSinSurFileDepEmp sort 日期转换异常，开始日期：{}，结束日期：{}," +
                            "error {}", startDateDateObj, endDateObj, exception);
                }
            }

            // Second pass runs only when nothing covers the date. It keeps relations of any kind
            // that end on or before the date, and the sort then picks the one that ends last. For
            // example, with end dates Mar 31 and Jun 30 and a reference date of Aug 1, Jun 30
            // wins.
            if (depEmpRels.size() == 0) {//终止 无生效主职 选择离生效日期最近的主要岗位
                for (Map<String, Object> personEmpOrgRel : personEmpOrgRels) {
                    Object endDateObj = personEmpOrgRel.get(END_DATE);
                    if (endDateObj == null) {
                        continue;
                    }
                    Date endDate;
                    try {
                        endDate = (Date) endDateObj;
                        if (endDate.getTime() <= date.getTime()) {
                            depEmpRels.add(personEmpOrgRel);
                        }
                    } catch (Exception exception) {
                        logger.error("setSinSurFileDepEmp sort 日期转换异常，结束日期：{}," +
                                "error {}", endDateObj, exception);
                    }
                }
            }

            if (depEmpRels.size() == 0) {
                logger.error("当前档案：{}，企业人：{}，未查询到条件范围内的主要岗位", sinSurFile.get("number"), employeeId);
                continue;
            }
            sortDepEmp(depEmpRels);
            Map<String, Object> personEmpOrgRel = depEmpRels.get(0);
            // Stores raw ids taken from the relation's depemp and adminorg_id, whereas
            // setDepEmpAndAmindOrg wraps them in DynamicObjects.
            sinSurFile.put("depemp", personEmpOrgRel.get("depemp"));
            sinSurFile.put("adminorg", personEmpOrgRel.get("adminorg_id"));
        }
    }

    /**
     * 调用hrpi接口，批量查询员工的岗位信息
     */
    public static Map<String, Object> invokeListEmpposorgrels(List<Long> personIds, String personType) {


        // Calls listPersonAllEmpOrgRel with (personType, personIds). Any exception is logged and
        // null is returned, which the callers then treat as having no relations at all.
        String appId = "hrpi";
        String serviceName = "IHRPIDepempService";
        String methodName = "listPersonAllEmpOrgRel";
        Object[] paras = new Object[]{personType, personIds};
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>)
                    SITMServiceUtils.invokeHRMPService(appId, serviceName, methodName, paras);
        } catch (Exception exception) {
            logger.error("invokeListEmpposorgrels error", exception);
        }

        return result;
    }


    private static Map<String, Object> buildErrorResult(DynamicObject sinSurFile, String errorCode,
                                                        String errorMessage) {
        // This is the error-entry shape the callers return: data holds the file, next to errorCode
        // and errorMessage.
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", sinSurFile);
        map.put("errorMessage", errorMessage);
        map.put("errorCode", errorCode);
        return map;
    }

    /**
     * 根据结束日期和创建时间降序排序获取主要岗位
     */
    private static void sortDepEmp(List<Map<String, Object>> depEmpRels) {
        // Sorts in place by enddate, latest first, and then by createtime, latest first; a missing
        // date sorts last and equal ones compare as equal. Callers only read the element at index 0.
        depEmpRels.sort((o1, o2) -> {
            Object endDate1 = o1.get(END_DATE);
            Object endDate2 = o2.get(END_DATE);
            if (endDate1 == null || endDate2 == null) {
                return endDate1 == endDate2 ? 0 : (endDate1 == null ? 1 : -1);
            }
            Date o1Date;
            Date o2Date;
            try {
                o1Date = (Date) endDate1;
                o2Date = (Date) endDate2;
                //降序排列 结束日期越大越靠前
                if (o1Date.getTime() > o2Date.getTime()) {
                    return -1;
                } else if (o1Date.getTime() < o2Date.getTime()) {
                    return 1;
                }
                // 根据创建时间排序  创建时间越晚越靠前
                Object createTime1 = o1.get("createtime");
                Object createTime2 = o2.get("createtime");
                if (createTime1 == null || createTime2 == null) {
                    return createTime1 == createTime2 ? 0 : (createTime1 == null ? 1 : -1);
                }
                Date o1CreateTime1 = (Date) createTime1;
                Date o2CreateTime2 = (Date) createTime2;
                if (o1CreateTime1.getTime() > o2CreateTime2.getTime()) {
                    return -1;
                } else if (o1CreateTime1.getTime() < o2CreateTime2.getTime()) {
                    return 1;
                }
                return 0;
            } catch (Exception exception) {
                logger.error("setSinSurFileDepEmp sort 日期转换异常，开始日期1：{}，开始日期2：{}," +
                        "error {}", endDate1, endDate2, exception);
            }
            return 1;
        });
    }

    /**
     * 过滤出主要岗位，并已生效
     */
    private static List<Map<String, Object>> getDepEmpRels(List<Map<String, Object>> personEmpOrgRels) {
        // Returns an empty list, never null, when the input is null.
        List<Map<String, Object>> depEmpRels = new ArrayList<>(10);
        if (personEmpOrgRels == null) {
            return depEmpRels;
        }
        for (Map<String, Object> personEmpOrgRel : personEmpOrgRels) {
            if (isBizEffective(personEmpOrgRel) && isPrimary(personEmpOrgRel)) {
                depEmpRels.add(personEmpOrgRel);
            }
        }
        return depEmpRels;
    }

    /**
     * 判断是否为主要岗位
     */
    private static boolean isPrimary(Map<String, Object> personEmpOrgRel) {
        // Compares against the String "1", so an isprimary value stored as a number never equals
        // it.
        return personEmpOrgRel != null && IS_PRIMARY_YES.equals(personEmpOrgRel.get(IS_PRIMARY));
    }

    /**
     * 判断业务状态是否有效
     */
    private static boolean isBizEffective(Map<String, Object> personEmpOrgRel) {
        return personEmpOrgRel != null && BUSINESS_STATUS_EFFECT.equals(personEmpOrgRel.get(BUSINESS_STATUS));
    }

    /**
     * Does nothing when either argument is null; both ids are cast straight to Long.
     */
    private static void setDepEmpAndAmindOrg(DynamicObject sinSurFile, Map<String, Object> personEmpOrgRel) {

        if (personEmpOrgRel == null || sinSurFile == null) {
            return;
        }
        setDepEmp(sinSurFile, (Long) personEmpOrgRel.get("depemp"));
        setAdminOrg(sinSurFile, (Long) personEmpOrgRel.get("adminorg_id"));
    }


    private static void setDepEmp(DynamicObject sinSurFile, Long depempId) {
        // Builds an empty hrpi_depemp object that carries only the id, so the file references the
        // position without loading it.
        DynamicObject depEmp = HRBaseServiceHelper.create("hrpi_depemp").generateEmptyDynamicObject();
        depEmp.set("id", depempId);
        sinSurFile.set("depemp", depEmp);
    }

    private static void setAdminOrg(DynamicObject sinSurFile, Long adminOrgId) {
        // Builds an empty haos_adminorghr object with just the id, so the file references the
        // organization without loading it.
        DynamicObject adminOrg = HRBaseServiceHelper.create("haos_adminorghr").generateEmptyDynamicObject();
        adminOrg.set("id", adminOrgId);
        sinSurFile.set("adminorg", adminOrg);
    }


    /**
     * Exceptions from the listEmpJobRel call propagate to the caller, unlike in
     * invokeListEmpposorgrels.
     */
    public static Map<String, Object> invokeListEmpJobRel(List<Long> employeeIds, QFilter customerFilter) {
        String appId = "hrpi";
        String serviceName = "IHRPIEmployeeService";
        String methodName = "listEmpJobRel";
        Object[] paras = new Object[]{employeeIds, customerFilter};
        return (Map<String, Object>) SITMServiceUtils.invokeHRMPService(appId, serviceName, methodName,
                paras);
    }

    /**
     * @param employeeIds employeeIds
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> invokeListEmployees(List<Long> employeeIds) {
        // The listEmployees result is cast straight to a list of maps, and failures propagate.
        String appId = "hrpi";
        String serviceName = "IHRPIEmployeeService";
        String methodName = "listEmployees";
        Object[] paras = new Object[]{employeeIds};
        return (List<Map<String, Object>>) SITMServiceUtils.invokeHRMPService(appId, serviceName, methodName,
                paras);
    }


    public static Map<Long, List<Map<String, Object>>> queryListEmpposorgrels(List<DynamicObject> sinSurFiles) {
        // Grouping by employee id removes duplicates, so each employee is requested once even when
        // several files share it.
        Map<Long, List<DynamicObject>> sinSurFilesByEmployee = sinSurFiles.stream().collect(Collectors.groupingBy(sinSurFile -> sinSurFile.getLong("employee.id")));
        return queryListEmpposorgrelsByEmployeeId(Lists.newArrayList(sinSurFilesByEmployee.keySet()));
    }


    /**
     * 根据员工 ids 查询主要岗位
     */
    public static Map<Long, List<Map<String, Object>>> queryListEmpposorgrelsByEmployeeId(List<Long> employeeIds) {
        // The result has one entry per requested id only when the service returned a non-null map
        // with data. Otherwise it stays empty, and an empty input skips the service call.
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(employeeIds.size());
        if (employeeIds.size() == 0) {
            return result;
        }

        Map<String, Object> serviceResult = invokeListEmpposorgrels(employeeIds, "employee");
        if (serviceResult != null) {
            // The keys of data must be Long for the lookups by employeeId below to match.
            Map<Long, List<Map<String, Object>>> data = (Map<Long, List<Map<String, Object>>>) serviceResult.getOrDefault("data", new HashMap<>(employeeIds.size()));
            if (data != null) {
                for (Long employeeId : employeeIds) {
                    List<Map<String, Object>> listPersonEmpOrgRels = data.getOrDefault(employeeId, new ArrayList<>(10));
                    result.put(employeeId, listPersonEmpOrgRels);
                }
            }
        }
        return result;
    }

}
