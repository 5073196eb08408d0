/*
 * Static query helpers that load hcsi_sinsurfile records and their attached hcsi_sinsurbase and
 * hcsi_sinsurfilestd rows through HRBaseServiceHelper. They then group the rows in memory by file
 * id, file number, version flag or personindexid. Batch methods run one "in" query per call,
 * bucket the rows with computeIfAbsent and log the elapsed milliseconds of each query.
 * querySinSurFileAttach builds the number-keyed maps, exportSinSurBaseFileQFilter builds the
 * permission-scoped filter shared by the list and count methods, and getDBSinSurBaseVersion picks
 * one version from a list. No state is kept between calls apart from the logger.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 社保文件专用的服务
 */
public class SinSurFileStdImportServiceHelper implements SITBaseConstants {
    /**
     * Shared by every method for the query timing messages; each one logs the difference of two
     * currentTimeMillis readings taken around the database call.
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdImportServiceHelper.class);

    /**
     * Finds the hcsi_sinsurbase row of one file and welfare type whose bsed..bsled range contains
     * the given date, with both ends inclusive. For example, a row running from the 1st to the
     * 30th matches a date of the 1st, the 15th or the 30th. Only rows whose iscurrentversion is
     * false are searched, and rows with datastatus "-2" are excluded. All filters are chained onto
     * fileIdFilter so one combined filter is passed to queryOne.
     */
    public static DynamicObject querySinSurFileBases(Date bsed, Long welfaretypeId, DynamicObject sinSurFile) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter welfareTypeFilter = new QFilter("welfaretype", "=", welfaretypeId);
        QFilter fileIdFilter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        // This matches non-current version rows only; the current version is never returned by
        // this method.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", false);
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", "-2");
        fileIdFilter.and(currentVersionFilter);
        fileIdFilter.and(welfareTypeFilter);
        fileIdFilter.and(bsedFilter);
        fileIdFilter.and(bsledFilter);
        fileIdFilter.and(dataStatusFilter);
        // Besides the header fields, the entryentity columns are selected so the returned row
        // carries its item lines (item, property, numeric value and entry boid).
        String selectProperties =
                "boid,description,status,datastatus,iscurrentversion,modifier,modifytime,bsed,bsled,sinsurfilestd,sinsurfile,welfaretype,sinsurstd,"
                        + "insured,entryentity.insuranceitem,entryentity.insuranceprop,entryentity.numvalue,entryentity.entryboid";
        return hrBaseServiceHelper.queryOne(selectProperties, new QFilter[]{fileIdFilter});
    }

    /**
     * Returns the row marked iscurrentversion true for the file and welfare type, selecting the
     * standard history-data property list for hcsi_sinsurbase. There is no date or datastatus
     * filter here, unlike the date-based overload above.
     */
    public static DynamicObject querySinSurFileBase(Long welfaretypeId, DynamicObject sinSurFile) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter welfareTypeFilter = new QFilter("welfaretype", "=", welfaretypeId);
        QFilter fileIdFilter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", true);
        fileIdFilter.and(currentVersionFilter);
        fileIdFilter.and(welfareTypeFilter);
        return hrBaseServiceHelper.queryOne(BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"), new QFilter[]{fileIdFilter});
    }

    /**
     * Batch form: returns, per file number, the hcsi_sinsurfilestd rows split by their
     * iscurrentversion flag, each list in ascending bsed order.
     */
    public static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileStds(Collection<DynamicObject> sinSurFiles) {
        return querySinSurFileAttach(sinSurFiles, "hcsi_sinsurfilestd", BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"));
    }

    /**
     * Wraps one file in a list for querySinSurFileAttach, then keeps only the entry stored under
     * false, that is the non-current hcsi_sinsurfilestd rows. The result is null when the file has
     * no such rows, because the inner map then has no false key.
     */
    public static List<DynamicObject> querySinSurFileStds(DynamicObject sinSurFile) {
        List<DynamicObject> sinSurFiles = new ArrayList<>(10);
        sinSurFiles.add(sinSurFile);
        Map<String, Map<Boolean, List<DynamicObject>>> result =
                querySinSurFileAttach(sinSurFiles, "hcsi_sinsurfilestd", BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"));
        Map<Boolean, List<DynamicObject>> sinSurFileStdsByVersion = result.get(sinSurFile.getString("number"));
        if (sinSurFileStdsByVersion == null) {
            return null;
        }
        return sinSurFileStdsByVersion.get(false);
    }

    /**
     * Runs a single "in" query on hcsi_sinsurfilestd that selects only the sinsurfile reference,
     * then groups the rows by sinsurfile.id. An id with no matching rows gets no key at all, so
     * callers must handle a missing entry. The map is presized to the number of requested ids.
     */
    public static Map<Long, List<DynamicObject>> querySinSurFileBasesBySinSurFileIds(Collection<Long> sinSurFileIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        long startQuerySinSurFileBasesTime = System.currentTimeMillis();
        DynamicObject[] sinSurFileAttachs = hrBaseServiceHelper.query("sinsurfile", new QFilter[]{sinSurFileIdQFilter});
        long endQuerySinSurFileBasesTime = System.currentTimeMillis();
        LOGGER.info("querySinSurFileBasesBySinSurFileIds： hcsi_sinsurbase cost time :{}", endQuerySinSurFileBasesTime - startQuerySinSurFileBasesTime);
        Map<Long, List<DynamicObject>> sinSurFileAttachBySinSurFileId = new HashMap<>(sinSurFileIds.size());
        for (DynamicObject sinSurFileAttach : sinSurFileAttachs) {
            List<DynamicObject> sinSurFileAttachTemps = sinSurFileAttachBySinSurFileId.computeIfAbsent(sinSurFileAttach.getLong("sinsurfile.id"),
                    key -> new ArrayList<>());
            sinSurFileAttachTemps.add(sinSurFileAttach);
        }
        return sinSurFileAttachBySinSurFileId;
    }

    /**
     * Same grouping as the hcsi_sinsurfilestd batch query, but for hcsi_sinsurbase, and
     * sinsurfile.empgroup is appended to the select list so each row carries that value from its
     * file.
     */
    public static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileBases(Collection<DynamicObject> sinSurFiles) {
        return querySinSurFileAttach(sinSurFiles, "hcsi_sinsurbase",
                BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase") + ",sinsurfile.empgroup");
    }

    /**
     * Loads current-version hcsi_sinsurbase rows with datastatus "1" or "-3" for the given files,
     * including entry values, the file's empgroup and employee number, and the linked
     * sinsurfilestd with its bsed. Rows are grouped by sinsurfile.id.
     */
    public static Map<Long, List<DynamicObject>> queryCurrentSinSurFileBases(List<Long> sinSurFileIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", true);
        QFilter dataStatusQFilter = new QFilter("datastatus", "in",
                Arrays.asList("1", "-3"));
        QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        currentQFilter.and(sinSurFileIdQFilter);
        currentQFilter.and(dataStatusQFilter);
        long startQuerySinSurFileBasesTime = System.currentTimeMillis();
        DynamicObject[] sinSurFileAttachs = hrBaseServiceHelper.query(
                BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase") + ",entryentity.insuranceprop,entryentity.numvalue,sinsurfile.empgroup,"
                        + "sinsurfile.employee.empnumber,sinsurfilestd,sinsurfilestd.bsed", new QFilter[]{currentQFilter});
        long endQuerySinSurFileBasesTime = System.currentTimeMillis();
        LOGGER.info("querySinSurFileBases：cost time :{}", endQuerySinSurFileBasesTime - startQuerySinSurFileBasesTime);
        Map<Long, List<DynamicObject>> sinSurFileAttachBySinSurFileId = new HashMap<>(sinSurFileAttachs.length);
        for (DynamicObject sinSurFileAttach : sinSurFileAttachs) {
            List<DynamicObject> sinSurFileAttachTemps = sinSurFileAttachBySinSurFileId.computeIfAbsent(sinSurFileAttach.getLong("sinsurfile.id"),
                    key -> new ArrayList<>(10));
            sinSurFileAttachTemps.add(sinSurFileAttach);
        }
        // Every requested id ends up as a key: ids without rows are stored with a null value, so
        // containsKey is always true for them and callers must null-check the value rather than
        // the key.
        for (Long sinSurFileId : sinSurFileIds) {
            if (!sinSurFileAttachBySinSurFileId.containsKey(sinSurFileId)) {
                sinSurFileAttachBySinSurFileId.put(sinSurFileId, null);
            }
        }
        return sinSurFileAttachBySinSurFileId;
    }

    /**
     * Returns the payer's current hcsi_sinsurfile records visible to the caller. The result is an
     * empty list, not null, when the permission lookup yields no filter. An empty or null id list
     * adds no id restriction, so all of the payer's visible files are returned.
     */
    public static List<DynamicObject> querySinSurFile(List<Long> sinSurFileIdList, long welfarePayerId) {
        QFilter welfarePayerQFilter = exportSinSurBaseFileQFilter(sinSurFileIdList, welfarePayerId);
        if (welfarePayerQFilter == null) {
            return new ArrayList<>(10);
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinSurFiles = hrBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), new QFilter[]{welfarePayerQFilter});
        return Lists.newArrayList(sinSurFiles);
    }

    /**
     * Counts the same records the list query would return with no id restriction, and returns 0
     * when the permission lookup yields no filter.
     */
    public static int countSinSurFile(long welfarePayerId) {
        QFilter welfarePayerQFilter = exportSinSurBaseFileQFilter(null, welfarePayerId);
        if (welfarePayerQFilter == null) {
            return 0;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return hrBaseServiceHelper.count("hcsi_sinsurfile", new QFilter[]{welfarePayerQFilter});
    }


    /**
     * Builds the filter shared by the list and count methods: matching welfarepayer, current
     * version, status not "E" or "B", plus every data-rule filter returned for the "exportlist"
     * operation on hcsi_sinsurfile. Returns null when the permission helper returns null, and
     * callers treat that as "nothing to return".
     */
    private static QFilter exportSinSurBaseFileQFilter(List<Long> sinSurFileIdList, long welfarePayerId) {
        QFilter welfarePayerQFilter = new QFilter("welfarepayer", "=", welfarePayerId);
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", true);
        welfarePayerQFilter.and(currentQFilter);
        QFilter sinSurFileStatusQFilter =
                new QFilter("status", "not in", Arrays.asList("E", "B"));
        welfarePayerQFilter.and(sinSurFileStatusQFilter);
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", "hcsi_sinsurfile",
                "exportlist");
        if (authorizedDataRuleQFilters == null) {
            return null;
        }
        // Each data-rule filter is ANDed in, so a row must satisfy all of them; an empty list adds
        // no restriction.
        authorizedDataRuleQFilters.forEach(welfarePayerQFilter::and);
        if (sinSurFileIdList != null && sinSurFileIdList.size() > 0) {
            QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIdList);
            welfarePayerQFilter.and(sinSurFileIdQFilter);
        }
        return welfarePayerQFilter;
    }

    /**
     * Returns file number, then iscurrentversion flag, then rows of entityName whose sinsurfile is
     * among the given files and whose datastatus is not "-2". Every file number gets an inner map
     * up front, so files without rows map to an empty map. Example: files A (id 1) and B (id 2),
     * where file 1 has rows r1 (current), r2 and r3 (not current); the result is {A: {true: [r1],
     * false: [r2, r3]}, B: {}}. If two files share a number, only the last one's rows are
     * distributed, although both ids are queried.
     */
    private static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileAttach(Collection<DynamicObject> sinSurFiles, String entityName, String selectProperties) {
        Map<String, Map<Boolean, List<DynamicObject>>> result = new HashMap<>(sinSurFiles.size());
        Map<String, DynamicObject> sinSurFileMapNumber = new HashMap<>(sinSurFiles.size());
        List<Long> sinSurFileIds = new ArrayList<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            sinSurFileMapNumber.put(sinSurFile.getString("number"), sinSurFile);
            sinSurFileIds.add(sinSurFile.getLong("id"));
            Map<Boolean, List<DynamicObject>> isCurrentVersionMap = new HashMap<>(16);
            result.put(sinSurFile.getString("number"), isCurrentVersionMap);
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter dataStatusQFilter = new QFilter("datastatus", "!=", "-2");
        QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        sinSurFileIdQFilter.and(dataStatusQFilter);
        long startQuerySinSurFileBasesTime = System.currentTimeMillis();
        // Sorting by bsed ascending here means each version list built below keeps that order,
        // since rows are appended in query order.
        DynamicObject[] sinSurFileAttachs = hrBaseServiceHelper.query(selectProperties, new QFilter[]{sinSurFileIdQFilter}, "bsed asc");
        long endQuerySinSurFileBasesTime = System.currentTimeMillis();
        LOGGER.info("querySinSurFileAttach： {} cost time :{}", entityName, endQuerySinSurFileBasesTime - startQuerySinSurFileBasesTime);
        Map<Long, List<DynamicObject>> sinSurFileAttachBySinSurFileId = new HashMap<>(sinSurFileAttachs.length);
        for (DynamicObject sinSurFileAttach : sinSurFileAttachs) {
            List<DynamicObject> sinSurFileAttachTemps = sinSurFileAttachBySinSurFileId.computeIfAbsent(sinSurFileAttach.getLong("sinsurfile.id"),
                    key -> new ArrayList<>());
            sinSurFileAttachTemps.add(sinSurFileAttach);
        }
        // Iterates the number map rather than the query rows so that each row lands under the
        // number of the file it belongs to, matched through the file id.
        for (Map.Entry<String, DynamicObject> entry : sinSurFileMapNumber.entrySet()) {
            long sinSurFileId = entry.getValue().getLong("id");
            List<DynamicObject> sinSurFileAttachTemps = sinSurFileAttachBySinSurFileId.get(sinSurFileId);
            if (sinSurFileAttachTemps != null) {
                sinSurFileAttachTemps.forEach(sinSurFileAttachTemp -> {
                    Map<Boolean, List<DynamicObject>> isCurrentVersionMap = result.computeIfAbsent(entry.getKey(), key -> new HashMap<>(10));
                    List<DynamicObject> dynamicObjects = isCurrentVersionMap.computeIfAbsent(sinSurFileAttachTemp.getBoolean("iscurrentversion"), key -> new ArrayList<>());
                    dynamicObjects.add(sinSurFileAttachTemp);
                    isCurrentVersionMap.put(sinSurFileAttachTemp.getBoolean("iscurrentversion"), dynamicObjects);
                });
            }
        }
        return result;
    }

    /**
     * For each welfare type, maps an insurance-type attribute id to the insuritem of the active
     * config that carries that attribute. Only attribute ids that are values of
     * FILED_INSURANCE_TYPE_ATTR_MAP are kept. Every requested type starts with an empty map, so
     * types without a config still appear. When several entry rows share an attribute, the last
     * one wins. When several configs share a welfare type, the last config's map replaces the
     * earlier ones.
     */
    public static Map<Long, Map<Long, DynamicObject>> queryInsuranceItem(Collection<Long> welfareTypeIds) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(16);
        for (Long welfareTypeId : welfareTypeIds) {
            result.put(welfareTypeId, new HashMap<>(16));
        }
        DynamicObject[] sinSurStdCfgs = querySinSurStdCfg(welfareTypeIds);
        for (DynamicObject sinSurStdCfg : sinSurStdCfgs) {
            long welfareTypeId = sinSurStdCfg.getLong("insurtype.id");
            Map<Long, DynamicObject> insuranceItemMap = new HashMap<>(16);
            DynamicObjectCollection rentryentity = sinSurStdCfg.getDynamicObjectCollection("rentryentity");
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                for (DynamicObject dynamicObject : rentryentity) {
                    DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                    if (insuranceItem.getLong("insurancetypeattr.id") == mapEntry.getValue()) {
                        insuranceItemMap.put(mapEntry.getValue(), insuranceItem);
                    }
                }
            }
            result.put(welfareTypeId, insuranceItemMap);
        }
        return result;
    }


    /**
     * Selects only the entry insuritem and insurtype of configs for the given types that are
     * enabled ("1"), have status "C" and are the current version.
     */
    public static DynamicObject[] querySinSurStdCfg(Collection<Long> welfareTypeIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        QFilter inSurTypeQFilter = new QFilter("insurtype", "in", welfareTypeIds);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", true);
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);
        return hrBaseServiceHelper.query("rentryentity.insuritem,insurtype", new QFilter[]{inSurTypeQFilter});
    }

    /**
     * Returns null unless some row in the list has the given welfare type; otherwise it delegates
     * to getSourceVersion. The welfareTypeId argument is unboxed for the comparison, so it must
     * not be null.
     */
    public static DynamicObject getDBSinSurBaseVersion(Date bsed, List<DynamicObject> sinSurFileBases, Long welfareTypeId) {
        for (DynamicObject sinSurFileBase : sinSurFileBases) {
            if (sinSurFileBase.getLong("welfaretype.id") == welfareTypeId) {
                return getSourceVersion(bsed, sinSurFileBases, welfareTypeId);
            }
        }
        return null;
    }

    /**
     * Scans the rows of the given welfare type in list order and returns the first one that starts
     * on or after the date, or whose bsed..bsled range contains it. With ranges [1..10] and
     * [11..20], a date of 15 skips the first row and matches the second, a date of 0 matches the
     * first row, and a date of 25 matches none, so the result is null. The result is the earliest
     * suitable version only when the list is ordered by bsed. Rows need non-null bsed and bsled
     * values, since compareTo is called on them.
     */
    private static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> sinSurFileBases, long welfareTypeId) {
        DynamicObject currentSinSurFileBaseVersion = null;
        for (DynamicObject sinSurFileBaseVersion : sinSurFileBases) {
            if (sinSurFileBaseVersion.getLong("welfaretype.id") != welfareTypeId) {
                continue;
            }
            Date sinSurFileStdVersionBsed = sinSurFileBaseVersion.getDate("bsed");
            Date sinSurFileStdVersionBsled = sinSurFileBaseVersion.getDate("bsled");
            // A date that falls before this row's start also selects it, so a date between two
            // versions resolves to the later one rather than to null.
            if (bsed.compareTo(sinSurFileStdVersionBsed) <= 0) {
                currentSinSurFileBaseVersion = sinSurFileBaseVersion;
                break;
            } else if (bsed.compareTo(sinSurFileStdVersionBsed) >= 0 && bsed.compareTo(sinSurFileStdVersionBsled) <= 0) {
                currentSinSurFileBaseVersion = sinSurFileBaseVersion;
                break;
            }
        }
        return currentSinSurFileBaseVersion;
    }

    /**
     * Collects the distinct personindexid values of the given files, so duplicates collapse, then
     * delegates to the set-based overload.
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(Collection<DynamicObject> sinSurFiles, List<Long> welfareTypeIds) {
        Set<Long> personIndexIds = new HashSet<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            personIndexIds.add(sinSurFile.getLong("personindexid"));
        }
        return queryPersonIndexSinSurBases(personIndexIds, welfareTypeIds);
    }

    /**
     * Returns, per person index, a map holding under "hcsi_sinsurfile" all of that person's file
     * rows with an effective datastatus, and under "hcsi_sinsurbase" the base rows of those files
     * whose row is the current version. A welfareTypeIds value of null means all welfare types. A
     * null or empty input set returns an empty map.
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(Set<Long> personIndexIds, List<Long> welfareTypeIds) {
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        if (personIndexIds == null || personIndexIds.size() == 0) {
            return result;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter personIndexIdFilter = new QFilter("personindexid", "in", personIndexIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        long startQuerySinSuFileTime = System.currentTimeMillis();
        DynamicObject[] dbSinSurFiles = hrBaseServiceHelper.query(
                "id,personindexid,iscurrentversion,status,sinsurstatus,boid,bsed,bsled",
                new QFilter[]{personIndexIdFilter, dataStatusFilter});
        long endQuerySinSuFileTime = System.currentTimeMillis();
        LOGGER.info("QuerySinSuFile cost time :{}", endQuerySinSuFileTime - startQuerySinSuFileTime);
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(dbSinSurFiles.length);
        for (DynamicObject dynamicObject : dbSinSurFiles) {
            // Grouping by boid lets filterAbandonedSinSurFile work on each file's versions
            // together. The keys left in the map afterwards are the only file ids used in the base
            // query.
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
            sinSurFilesTemp.add(dynamicObject);
        }

        SinSurFileStdServiceHelper.filterAbandonedSinSurFile(sinSurFileMap);

        // This early exit returns a map with no person keys at all, whereas the normal path below
        // gives every requested person an entry, even an empty one.
        if (sinSurFileMap.size() == 0) {
            return result;
        }
        hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter fileIdFilter = new QFilter("sinsurfile", "in", sinSurFileMap.keySet());
        QFilter baseStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        if (welfareTypeIds != null) {
            QFilter welfareTypeFilter = new QFilter("welfaretype", "in", welfareTypeIds);
            fileIdFilter.and(welfareTypeFilter);
        }
        fileIdFilter.and(baseStatusFilter);
        long startQuerySinSurBaseTime = System.currentTimeMillis();
        DynamicObject[] allSinSurBases = hrBaseServiceHelper.query("sinsurfile,welfaretype,insured,bsed,bsled", new QFilter[]{fileIdFilter});
        long endQuerySinSuBaseTime = System.currentTimeMillis();
        LOGGER.info("QuerySinSuFile cost time :{}", endQuerySinSuBaseTime - startQuerySinSurBaseTime);
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.length);
        for (DynamicObject dynamicObject : allSinSurBases) {
            List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }
        // Regroups the full query result by personindexid. This uses dbSinSurFiles rather than the
        // filtered map, so the "hcsi_sinsurfile" lists include every fetched row.
        sinSurFileMap = new HashMap<>(dbSinSurFiles.length);
        for (DynamicObject dynamicObject : dbSinSurFiles) {
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("personindexid"), key -> new ArrayList<>());
            sinSurFilesTemp.add(dynamicObject);
        }
        for (Long personIndexId : personIndexIds) {
            Map<String, List<DynamicObject>> map = new HashMap<>();
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.get(personIndexId);
            if (sinSurFilesTemp != null) {
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    if (dynamicObject.getBoolean("iscurrentversion")) {
                        // Bases were keyed by sinsurfile.id, and the current row's boid is used to
                        // look them up. Files with no bases contribute an empty list, so a person
                        // with a current file still gets a "hcsi_sinsurbase" key.
                        List<DynamicObject> sinSurBases = sinSurBaseMap.get(dynamicObject.getLong("boid"));
                        if (sinSurBases == null) {
                            sinSurBases = new ArrayList<>(10);
                        }
                        List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sinsurbase", key -> new ArrayList<>());
                        allSinSurFileSinSurBases.addAll(sinSurBases);
                    }
                }
                map.put("hcsi_sinsurfile", sinSurFilesTemp);
            }
            // Persons without any file rows are still stored, with an empty map; a person whose
            // files have no current version gets only the "hcsi_sinsurfile" key.
            result.put(personIndexId, map);
        }
        return result;
    }
}
