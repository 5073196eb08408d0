/*
 * Turns parsed import rows into DynamicObjects in three passes that must run in order.
 * assembleImportData first builds each row's object from its JSON, storing the raw lookup string
 * in every basedata field and collecting those strings per field key. It then runs one database
 * query per field for all collected values, and finally swaps each raw string for the matched
 * record. The map of SinSurFileImportField objects, keyed by field name and shared by header and
 * entry fields across all rows, carries the collected values, the import property, the permission
 * filter and the query result between passes. Conversion and lookup problems are written per row
 * into the ImportLogger through log, and the message builders are public for other callers.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * Every member is static, and all state for one import lives in the map created by
 * assembleImportData.
 */
public class ImportDataConvert2DyObjHelper {
    private static final Log LOGGER = LogFactory.getLog(ImportDataConvert2DyObjHelper.class);

    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    private static final String SALARYFILE = "salaryfile";
    private static final String EMPLOYEE = "employee";
    private static final String BASE_DATA_SELECT_PROPS = "id,name,number,status,enable";
    private static final String BASE_DATA_SELECT_PROPS_WELFARE = "id,name,number,status,enable, placeofwelfare.id";
    private static final String BASE_DATA_SELECT_PROPS_EMPLOYEE = "id,name,number,status,enable, startdate,enddate,person.name";
    private static final String BASE_DATA_SELECT_PROPS_PERSON = "id,name,number,status,enable,personindexid";
    private static final String BASE_DATA_SELECT_PROPS_HRPI_DEPEMP = "id,number";
    private static final String HCSI_SINSURFILE_BASE_DATA_SELECT_PROPS = "id,number,bsed,bsled,enable,status,org, org.id, org.name,manageregion,manageregion.id,manageregion.name,empgroup.id,employee.id,welfarepayer,welfarepayer.id,welfarepayer.name";

    public ImportDataConvert2DyObjHelper() {
    }

    /**
     * Entry point for a batch of rows. All rows' lookup values must be gathered before
     * getBasedataRel runs, so the three loops cannot be merged into a single per-row pass. Each
     * row ends up holding its object under mainEntityType's name. An empty rowInfos list leaves
     * the map empty and no query is made.
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        LOGGER.info("ImportDataConvert2DyObjHelper assembleImportData begin 1-1");
        Map<String, SinSurFileImportField> sinSurFileImportFields = new HashMap<>(16);
        for (ImportRowEntity rowInfo : rowInfos) {
            assemblyDynamicObject(sinSurFileImportFields, mainEntityType, rowInfo, logger);
        }

        LOGGER.info("ImportDataConvert2DyObjHelper getBasedataRel begin 1-2");
        getBasedataRel(sinSurFileImportFields);
        LOGGER.info("ImportDataConvert2DyObjHelper fillBasedata2DynamicObject begin 1-3");
        fillBasedata2DynamicObject(sinSurFileImportFields, mainEntityType, rowInfos, logger);
        LOGGER.info("ImportDataConvert2DyObjHelper fillBasedata2DynamicObject end 1-4");
    }

    /**
     * Makes one query per registered field, whatever the number of rows. The filter is
     * importPropKey in the list of all raw values collected for that field. For example, three
     * rows importing org numbers A, B and A query once with number in [A, B, A]. The matched
     * records are stored on the field for the third pass to look up.
     */
    private static void getBasedataRel(Map<String, SinSurFileImportField> sinSurFileImportFields) {
        for (Map.Entry<String, SinSurFileImportField> stringSinSurFileImportFieldEntry : sinSurFileImportFields.entrySet()) {
            SinSurFileImportField sinSurFileImportField = stringSinSurFileImportFieldEntry.getValue();
            List<String> basedataValList = sinSurFileImportField.getImportValues();
            String baseDataEntityId = sinSurFileImportField.getBaseDataEntityId();
            String queryFieldKey = sinSurFileImportField.getImportPropKey();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseDataEntityId);
            QFilter qFilter = new QFilter(queryFieldKey, "in", basedataValList);
            // employee and person are not resolved here
            if ("hrpi_employee".equals(baseDataEntityId) || "hrpi_person".equals(baseDataEntityId)) {
                continue;
            }

            // Default columns; the entity-specific lists below replace it. hrpi_depemp selects
            // only id and number, so its records carry no status or enable, and depemp is among
            // the fields fillBasedataToEntity assigns without the status check.
            String selectProperties = BASE_DATA_SELECT_PROPS;
            if ("hcsi_sinsurfile".equals(baseDataEntityId)) {
                selectProperties = HCSI_SINSURFILE_BASE_DATA_SELECT_PROPS;
            }

            if ("hrpi_depemp".equals(baseDataEntityId)) {
                selectProperties = BASE_DATA_SELECT_PROPS_HRPI_DEPEMP;
            }

            if ("sitbs_welfarepayer".equals(baseDataEntityId)) {
                selectProperties = BASE_DATA_SELECT_PROPS_WELFARE;
            }

            // Entities that have an iscurrentversion property get BaseDataHisHelper's history
            // filter added to the same QFilter.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataEntityId);
            DynamicProperty property = dataEntityType.getProperty("iscurrentversion");
            if (property != null) {
                BaseDataHisHelper.addHisCurrFilter(qFilter);
            }

            // The permission filter is built once per field by buildPermQFilter during assembly.
            // And-ing it in means records outside the user's permission are not returned, and the
            // third pass reports them as not found.
            QFilter perm = sinSurFileImportField.getPermQFilter();
            if (perm != null) {
                LOGGER.info("ImportDataConvert2DyObjHelper getBasedataRel begin 1-2,perm={}", JSON.toJSONString(perm));
                qFilter.and(perm);
            }

            DynamicObject[] basedataDyObjs = serviceHelper.query(selectProperties, new QFilter[]{qFilter});
            // Wrapped in an ArrayList so the stored list can be modified; an empty result still
            // stores an empty list.
            sinSurFileImportField.setDbValue(new ArrayList<>(Arrays.asList(basedataDyObjs)));
        }
    }

    /**
     * Third pass over the rows. It fetches the object made in assemblyDynamicObject, resolves its
     * basedata fields against the query results, and stores the same object back under the entity
     * name.
     */
    private static void fillBasedata2DynamicObject(Map<String, SinSurFileImportField> sinSurFileImportFields, MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        String entityId = mainEntityType.getName();

        for (ImportRowEntity rowInfo : rowInfos) {
            int rowIndex = rowInfo.getRowIndex();
            JSONObject importJsonData = rowInfo.getData();
            DynamicObject entityDyObj = rowInfo.getEntityDyobj(entityId);
            prepareFillBasedata(sinSurFileImportFields, importJsonData, entityDyObj, rowIndex, logger);
            rowInfo.putEntityDyobj(entityId, entityDyObj);
        }

    }

    /**
     * Walks only the keys present in the row's JSON, so fields left out of the file are not
     * checked here. person and employee are removed first, so those two fields keep whatever
     * assembly put on them. Each key is dispatched on its property type: single and multi basedata
     * fields are resolved, entry fields recurse per JSON element, and plain text is only
     * length-checked.
     */
    private static void prepareFillBasedata(Map<String, SinSurFileImportField> sinSurFileImportFields, JSONObject entityJson, DynamicObject entityDyObj, int rowIndex, ImportLogger logger) {
        DynamicObjectType dyObjType = entityDyObj.getDynamicObjectType();
        Set<String> propertSet = new HashSet<>(16);
        propertSet.addAll(entityJson.keySet());
        propertSet.remove("person");
        propertSet.remove("employee");

        for (String fieldKey : propertSet) {
            SinSurFileImportField sinSurFileImportField = sinSurFileImportFields.get(fieldKey);
            DynamicProperty basedataDP = dyObjType.getProperty(fieldKey);
            if (basedataDP instanceof BasedataProp) {
                fillBasedataToEntity(sinSurFileImportField, fieldKey, entityJson, entityDyObj, rowIndex, logger, (BasedataProp)basedataDP, 0);
            } else if (basedataDP instanceof MulBasedataProp) {
                fillMulBasedataToEntity(sinSurFileImportField, fieldKey, entityJson, entityDyObj, rowIndex, logger, (MulBasedataProp)basedataDP, 0);
            } else if (basedataDP instanceof EntryProp) {
                // The entry value is read as a JSON array, and each element's position i is passed
                // on as index.
                JSONArray entryJsonArr = entityJson.getJSONArray(fieldKey);
                DynamicObjectCollection entryEntityColl = entityDyObj.getDynamicObjectCollection(fieldKey);
                int size = entryJsonArr.size();

                for (int i = 0; i < size; ++i) {
                    fillBasedataToEntryEntity(sinSurFileImportFields, rowIndex, logger, entryJsonArr, entryEntityColl, i);
                }
            } else if (basedataDP instanceof TextProp) {
                String valStr = entityJson.getString(fieldKey);
                // A length outside [min, max] is only logged and the value stays on the object.
                // For example, with limits 1-50 a 51-character string logs the over-length
                // message. Empty strings skip the check.
                if (!StringUtils.isEmpty(valStr) && (valStr.length() < ((TextProp)basedataDP).getMinLenth() || valStr.length() > ((TextProp)basedataDP).getMaxLenth())) {
                    String errorMessage = getOverLengthErrorMsg((TextProp)basedataDP);
                    log(rowIndex, errorMessage, logger);
                }
            }
        }
    }

    /**
     * Tries every key of one entry JSON element. The shared map is looked up by key name alone, so
     * an entry field and a header field with the same name share one SinSurFileImportField.
     */
    private static void fillBasedataToEntryEntity(Map<String, SinSurFileImportField> sinSurFileImportFields, int rowIndex, ImportLogger logger, JSONArray entryJsonArr, DynamicObjectCollection entryEntityColl, int index) {
        JSONObject entryEntityJson = entryJsonArr.getJSONObject(index);

        for (String entryFieldKey : entryEntityJson.keySet()) {
            SinSurFileImportField sinSurFileImportField = sinSurFileImportFields.get(entryFieldKey);
            fillBasedataToEntryEntity(sinSurFileImportField, entryFieldKey, entryEntityColl, entryEntityJson, rowIndex, logger, index);
        }

    }

    /**
     * Resolves one basedata field from JSON shaped like {"importprop":"number","number":"A01"},
     * where importprop names the key that holds the raw value. More than one match logs a
     * duplicate error and clears the field, one match is assigned, and no match logs not-found and
     * clears the field. index is 0 for header fields and the entry position for entry fields, and
     * it is added to rowIndex both in the message and in the log row.
     */
    private static void fillBasedataToEntity(SinSurFileImportField sinSurFileImportField, String fieldKey, JSONObject entityJson, DynamicObject entityDyObj, int rowIndex, ImportLogger logger, BasedataProp basedataDP, int index) {
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson != null) {
            // Errors for these keys are never logged, though the field is still set or cleared.
            Set<String> notLogFiledSet = new HashSet<>(1);
            notLogFiledSet.add("employee");
            notLogFiledSet.add("person");
            String importPropKey = basedataJson.getString("importprop");

            if (sinSurFileImportField != null) {
                String basedataVal = (String)basedataJson.get(importPropKey);
                // Matches for this raw value, taken from the result stored by getBasedataRel.
                List<DynamicObject> matchedBasedatas = sinSurFileImportField.getBaseDataVal(basedataVal);
                String errorMessage;
                if (matchedBasedatas != null && !matchedBasedatas.isEmpty()) {
                    if (matchedBasedatas.size() > 1) {
                        if (!notLogFiledSet.contains(fieldKey)) {
                            // The duplicate message reads the first match's value for
                            // importPropKey, so that column has to be in the query's select list.
                            errorMessage = getDuplicateDataErrorMsg(rowIndex + index, basedataDP, importPropKey, matchedBasedatas);
                            log(index + rowIndex, errorMessage, logger);
                        }

                        entityDyObj.set(fieldKey, null);
                    } else {
                        DynamicObject basedata = matchedBasedatas.get(0);
                        // these fields are assigned without checking the use status
                        if (!"salaryfile".equals(fieldKey) && !"employee".equals(fieldKey) && !"person".equals(fieldKey) && !"depemp".equals(fieldKey)) {
                            // Requires status C and enable 1. On failure the error is logged, built
                            // while the raw string is still set, and the field is cleared.
                            if (isUseStatusQualified(basedata)) {
                                entityDyObj.set(fieldKey, basedata);
                            } else if (!notLogFiledSet.contains(fieldKey)) {
                                errorMessage = getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey);
                                log(index + rowIndex, errorMessage, logger);
                                entityDyObj.set(fieldKey, null);
                            }
                        } else {
                            entityDyObj.set(fieldKey, basedata);
                        }
                    }
                } else {
                    if (!notLogFiledSet.contains(fieldKey)) {
                        // Built before the field is cleared, so dyobj.getString(fieldKey) still
                        // returns the raw string set in fillVal2DynamicObj.
                        errorMessage = getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey);
                        log(index + rowIndex, errorMessage, logger);
                    }

                    entityDyObj.set(fieldKey, null);
                }
            } else if (basedataDP.isMustInput()) {
                if (!notLogFiledSet.contains(fieldKey)) {
                    String errorMessage = getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey);
                    log(index + rowIndex, errorMessage, logger);
                }

                entityDyObj.set(fieldKey, null);
            }

        }
    }

    /**
     * The raw value is comma separated, and the number of records found must equal the number of
     * parts. For example, "A,B" with only A found gives 2 against 1 and logs not-found. All
     * records must then pass isUseStatusQualified, or the status error is logged; either failure
     * clears the field, and only a full match stores the collection. There is no must-input branch
     * when the field has no registered entry.
     */
    private static void fillMulBasedataToEntity(SinSurFileImportField sinSurFileImportField, String fieldKey, JSONObject entityJson, DynamicObject entityDyObj, int rowIndex, ImportLogger logger, MulBasedataProp basedataDP, int index) {
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson != null) {
            String importPropKey = basedataJson.getString("importprop");

            if (sinSurFileImportField != null) {
                String basedataVals = (String)basedataJson.get(importPropKey);
                List<DynamicObject> matchedBasedatas = sinSurFileImportField.getBaseDataVal(basedataVals);
                DynamicObjectCollection basedataDyobjs = new DynamicObjectCollection();
                basedataDyobjs.addAll(matchedBasedatas);
                String[] baseDataVals = basedataVals.split(",");
                String errorMessage;
                if (baseDataVals.length != basedataDyobjs.size()) {
                    errorMessage = getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey);
                    log(index + rowIndex, errorMessage, logger);
                    entityDyObj.set(fieldKey, null);
                } else {
                    boolean hasUnqualified = basedataDyobjs.stream().anyMatch((basedata) -> {
                        return !isUseStatusQualified(basedata);
                    });
                    if (hasUnqualified) {
                        errorMessage = getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey);
                        log(index + rowIndex, errorMessage, logger);
                        entityDyObj.set(fieldKey, null);
                    } else {
                        entityDyObj.set(fieldKey, basedataDyobjs);
                    }
                }
            }

        }
    }

    /**
     * Picks which assembled entry object to resolve. Each entry's basedata field still holds the
     * raw string from assembly, so the first entry whose string equals this JSON element's raw
     * value is passed to fillBasedataToEntity, and the search stops there.
     */
    private static void fillBasedataToEntryEntity(SinSurFileImportField sinSurFileImportField, String entryFieldKey, DynamicObjectCollection entryEntityColl, JSONObject entryEntityJson, int rowIndex, ImportLogger logger, int index) {
        for (DynamicObject entryDyObj : entryEntityColl) {
            DynamicObjectType dyObjType = entryDyObj.getDynamicObjectType();
            DynamicProperty basedataDP = dyObjType.getProperty(entryFieldKey);
            // For non-basedata properties, text gets the same length check as at header level, once
            // for the JSON element since every entry has the same type, and everything else is
            // skipped.
            if (!(basedataDP instanceof BasedataProp)) {
                if (basedataDP instanceof TextProp) {
                    String valStr = entryEntityJson.getString(entryFieldKey);
                    if (!StringUtils.isEmpty(valStr) && (valStr.length() < ((TextProp)basedataDP).getMinLenth() || valStr.length() > ((TextProp)basedataDP).getMaxLenth())) {
                        String errorMessage = getOverLengthErrorMsg((TextProp)basedataDP);
                        log(rowIndex, errorMessage, logger);
                    }
                }
                break;
            }

            JSONObject basedataJson = entryEntityJson.getJSONObject(entryFieldKey);
            String entryBasedataVal = entryDyObj.getString(entryFieldKey);
            if (basedataJson == null) {
                continue;
            }

            String importPropVal = basedataJson.getString("importprop");
            String basedataVal = basedataJson.getString(importPropVal);
            if (basedataVal.equals(entryBasedataVal)) {
                fillBasedataToEntity(sinSurFileImportField, entryFieldKey, entryEntityJson, entryDyObj, rowIndex, logger, (BasedataProp)basedataDP, index);
                break;
            }
        }
    }

    /**
     * First pass for one row. It creates a new instance and fills every property of the entity
     * type, not only those present in the JSON, so absent fields get defaults. Along the way it
     * registers basedata values in the shared map and attaches permission filters, then stores the
     * object on the row under the entity's name.
     */
    private static void assemblyDynamicObject(Map<String, SinSurFileImportField> sinSurFileImportFields, MainEntityType mainEntityType, ImportRowEntity rowInfo, ImportLogger logger) {
        DynamicObject dynamicObj = (DynamicObject)mainEntityType.createInstance();
        JSONObject importJsonData = rowInfo.getData();
        List<String> importFiledKeys = new ArrayList<>(10);
        Set<Map.Entry<String, Object>> entries = importJsonData.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            importFiledKeys.add(entry.getKey());
        }

        // Organizations permitted for hcsi_sinsurfile under the fixed identifiers shown. They are
        // fetched for each row and handed to buildPermQFilter for the org field.
        HasPermOrgResult orgResult = SITPermissionServiceHelper.getPermOrgs("2AXKDRPJUQ77", "hcsi_sinsurfile", "4730fc9f000003ae");
        int rowIndex = rowInfo.getRowIndex();
        DataEntityPropertyCollection allProps = mainEntityType.getProperties();
        String extendName = mainEntityType.getExtendName();

        for (IDataEntityProperty dp : allProps) {
            String fieldKey = dp.getName();
            fillVal2DynamicObj(sinSurFileImportFields, importJsonData, rowIndex, dynamicObj, dp, logger);
            SinSurFileImportField sinSurFileImportField = sinSurFileImportFields.get(fieldKey);
            // Only fields already registered in the map, by this row or an earlier one, get a
            // permission filter.
            if (sinSurFileImportField != null) {
                buildPermQFilter(extendName, importFiledKeys, orgResult, dp, fieldKey, sinSurFileImportField);
            }
        }

        // The new id is set after the property loop, because that loop also visits id and could
        // replace it.
        Long pkId = ORM.create().genLongId(mainEntityType);
        dynamicObj.set("id", pkId);
        rowInfo.putEntityDyobj(mainEntityType.getName(), dynamicObj);
    }

    /**
     * Builds the filter at most once per field: only when the row's JSON has the key and no filter
     * is set yet, so the first qualifying row decides it for the whole import. org is limited to
     * the permitted org ids unless the user has permission for all orgs. empgroup is limited to
     * the groups returned for app hcsi, and-ed with the data rule when one exists. Any other
     * basedata field gets the data rule or nothing.
     */
    private static void buildPermQFilter(String extendName, List<String> importFiledKeys, HasPermOrgResult orgResult, IDataEntityProperty dp, String fieldKey, SinSurFileImportField sinSurFileImportField) {
        if (importFiledKeys.contains(fieldKey) && sinSurFileImportField.getPermQFilter() == null) {
            Long userId = RequestContext.get().getCurrUserId();
            if (HRStringUtils.equals(fieldKey, "org")) {
                if (!orgResult.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("id", "in", orgResult.getHasPermOrgs());
                    sinSurFileImportField.setPermQFilter(orgFilter);
                }
            } else if (HRStringUtils.equals(fieldKey, "empgroup")) {
                QFilter empgoupFilterAll = new QFilter("id", "in", SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi"));
                QFilter dataRuleForBdPropQFilter = SITPermissionServiceHelper.getDataRuleForBdProp(userId, "2AXKDRPJUQ77", extendName, fieldKey, "4730fc9f000003ae");
                if (dataRuleForBdPropQFilter != null) {
                    sinSurFileImportField.setPermQFilter(empgoupFilterAll.and(dataRuleForBdPropQFilter));
                } else {
                    sinSurFileImportField.setPermQFilter(empgoupFilterAll);
                }
            } else if (dp instanceof BasedataProp || dp instanceof MulBasedataProp) {
                QFilter dataRuleForBdPropQFilter = SITPermissionServiceHelper.getDataRuleForBdProp(userId, "2AXKDRPJUQ77", extendName, fieldKey, "4730fc9f000003ae");
                if (dataRuleForBdPropQFilter != null) {
                    sinSurFileImportField.setPermQFilter(dataRuleForBdPropQFilter);
                }
            }
        }

    }

    /**
     * Converts one property's raw JSON value by property type. Non-empty text-like and combo
     * values are set as strings, multi-language ones from a JSON object. Decimals and dates are
     * parsed and their errors logged. Empty values give create and modify dates the current time,
     * creator and modifier the current user id, other field properties their default, and leave
     * anything else unset. It is also called for each entry property, so entry basedata fields
     * register in the same map.
     */
    private static void fillVal2DynamicObj(Map<String, SinSurFileImportField> sinSurFileImportFields, JSONObject importJsonData, int rowIndex, DynamicObject dynamicObj, IDataEntityProperty dp, ImportLogger logger) {
        String fieldKey = dp.getName();
        String fieldVal = importJsonData.getString(fieldKey);
        if (SITStringUtils.isNotEmpty(fieldVal)) {
            if (!(dp instanceof LargeTextProp) && !(dp instanceof VarcharProp) && !(dp instanceof MuliLangTextProp) && !(dp instanceof TextProp) && !(dp instanceof ComboProp)) {
                if (dp instanceof DecimalProp) {
                    fillDecimalProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, dp);
                } else if (dp instanceof DateProp) {
                    fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD, dp);
                } else if (dp instanceof DateTimeProp) {
                    fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD_HH_MM_SS, dp);
                } else if (dp instanceof BooleanProp) {
                    // Only the exact string true gives TRUE; any other non-empty text, such as 1,
                    // gives FALSE.
                    if (SITStringUtils.equals(fieldVal, "true")) {
                        dynamicObj.set(fieldKey, Boolean.TRUE);
                    } else {
                        dynamicObj.set(fieldKey, Boolean.FALSE);
                    }
                } else if (dp instanceof BasedataProp) {
                    JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
                    String importProp = basedataJson.getString("importprop");
                    String basedataVal = basedataJson.getString(importProp);
                    // The raw lookup string is kept on the field for now. The third pass replaces
                    // it with the record or null, and entry matching compares against it.
                    dynamicObj.set(fieldKey, basedataVal);
                    SinSurFileImportField sinSurFileImportField = sinSurFileImportFields.get(fieldKey);
                    if (sinSurFileImportField == null) {
                        sinSurFileImportField = new SinSurFileImportField(fieldKey, ((BasedataProp)dp).getBaseEntityId(), dp);
                    }

                    // Overwritten on each call, so the query uses the import property of the last
                    // value registered for this field.
                    sinSurFileImportField.setImportPropKey(importProp);
                    // Values from every row and every entry are appended, duplicates included, to
                    // build the single in-filter of getBasedataRel.
                    sinSurFileImportField.getImportValues().add(basedataVal);
                    sinSurFileImportFields.put(fieldKey, sinSurFileImportField);
                } else if (dp instanceof MulBasedataProp) {
                    SinSurFileImportField sinSurFileImportField = sinSurFileImportFields.get(fieldKey);
                    if (sinSurFileImportField == null) {
                        sinSurFileImportField = new SinSurFileImportField(fieldKey, ((MulBasedataProp)dp).getBaseEntityId(), dp);
                    }

                    JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
                    String importProp = basedataJson.getString("importprop");
                    String basedataVal = basedataJson.getString(importProp);
                    // The object gets the split list, and each part goes into importValues on its
                    // own, so the in-filter looks up every code.
                    List<String> list = Arrays.asList(basedataVal.split(","));
                    dynamicObj.set(fieldKey, list);
                    sinSurFileImportField.setImportPropKey(importProp);
                    sinSurFileImportField.getImportValues().addAll(list);
                    sinSurFileImportFields.put(fieldKey, sinSurFileImportField);
                } else if (dp instanceof EntryProp) {
                    fillEntryProp(sinSurFileImportFields, fieldVal, rowIndex, dynamicObj, fieldKey, logger);
                } else if (dp instanceof LongProp) {
                    try {
                        dynamicObj.set(fieldKey, Long.valueOf(fieldVal));
                    } catch (NumberFormatException e) {
                        String msg = ResManager.loadKDString("数据格式错误：{0}", "ImportDataConvert2DyObjHelper_6", "sit-hcsi-formplugin");
                        log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
                    }
                }
            } else if (dp instanceof MuliLangTextProp) {
                // The value must be a JSON object mapping locale codes to text; it is turned into
                // a LocaleString.
                Map<String, String> muliLangTextMap = JSONObject.parseObject(importJsonData.getJSONObject(fieldKey).toJSONString(), new TypeReference<Map<String, String>>() {
                });
                dynamicObj.set(fieldKey, LocaleString.fromMap(muliLangTextMap));
            } else {
                dynamicObj.set(fieldKey, fieldVal);
            }
        } else if (!(dp instanceof CreateDateProp) && !(dp instanceof ModifyDateProp)) {
            if (!(dp instanceof CreaterProp) && !(dp instanceof ModifierProp)) {
                if (dp instanceof FieldProp) {
                    dynamicObj.set(fieldKey, ((FieldProp)dp).getDefValue());
                }
            } else {
                dynamicObj.set(fieldKey, RequestContext.get().getCurrUserId());
            }
        } else {
            dynamicObj.set(fieldKey, new Date());
        }

    }

    /**
     * Parses the entry JSON array and appends one new entry object per element to the parent's
     * collection. Every entry property except id is filled through fillVal2DynamicObj. seq is
     * 1-based by position, so three elements get 1, 2 and 3.
     */
    private static void fillEntryProp(Map<String, SinSurFileImportField> sinSurFileImportFields, String fieldVal, int rowIndex, DynamicObject dynamicObj, String fieldKey, ImportLogger logger) {
        JSONArray entryJsonArr = JSONArray.parseArray(fieldVal);
        DynamicObjectCollection entryEntityColl = dynamicObj.getDynamicObjectCollection(fieldKey);
        DynamicObjectType entryType = null;
        DynamicObject entryDyObj = null;
        int size = entryJsonArr.size();

        for(int i = 0; i < size; ++i) {
            JSONObject entryJson = entryJsonArr.getJSONObject(i);
            entryType = entryEntityColl.getDynamicObjectType();
            entryDyObj = new DynamicObject(entryType);

            for (IDataEntityProperty idp : entryType.getProperties()) {
                if (!"id".equals(idp.getName())) {
                    fillVal2DynamicObj(sinSurFileImportFields, entryJson, rowIndex, entryDyObj, idp, logger);
                }
            }

            entryDyObj.set("seq", i + 1);
            entryEntityColl.add(entryDyObj);
        }

    }

    /**
     * An unparsable value logs a format error naming the field and leaves the field unset. For
     * example, 12.5 becomes BigDecimal 12.5 while 12,5 fails.
     */
    private static void fillDecimalProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex, ImportLogger logger, IDataEntityProperty dp) {
        try {
            dynamicObj.set(fieldKey, new BigDecimal(fieldVal));
        } catch (NumberFormatException e) {
            String msg = ResManager.loadKDString("数据格式错误：{0}", "ImportDataConvert2DyObjHelper_6", "sit-hcsi-formplugin");
            log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
        }

    }

    /**
     * fmt is yyyy-MM-dd for date fields and yyyy-MM-dd HH:mm:ss for date-time fields. A
     * ParseException logs a date conversion error and the field is not set.
     */
    private static void fillDateProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex, ImportLogger logger, String fmt, IDataEntityProperty dp) {
        try {
            dynamicObj.set(fieldKey, SITDateTimeUtils.parseDate(fieldVal, fmt));
        } catch (ParseException e) {
            String msg = ResManager.loadKDString("日期转换错误：{0}", "ImportDataConvert2DyObjHelper_0", "sit-hcsi-formplugin");
            log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
        }

    }

    /**
     * Message for a lookup with no match, including records outside the user's permission. The
     * third argument is read from the object, so callers must build it while the raw value is
     * still set.
     */
    public static String getBasedNoMatchMsg(int rowIndex, DynamicProperty dp, String importProp, DynamicObject dyobj, String fieldId) {
        return MessageFormat.format(ResManager.loadKDString("基础资料({0})数据不存在或者不在用户权限范围内：{1}\"{2}\"", "ImportDataConvert2DyObjHelper_1", "sit-hcsi-formplugin"), dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * Same placeholders as getBasedNoMatchMsg; used when a record is not in status C with enable
     * 1.
     */
    public static String getBasedataStatusUnqualifiedMsg(int rowIndex, DynamicProperty dp, String importProp, DynamicObject dyobj, String fieldId) {
        return MessageFormat.format(ResManager.loadKDString("基础资料({0}对应{1}是:{2})数据状态≠已审核 或者 使用状态≠可用", "ImportDataConvert2DyObjHelper_2", "sit-hcsi-formplugin"), dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * Placeholder {1} is the first duplicate's value for importProp.
     */
    public static String getDuplicateDataErrorMsg(int rowIndex, DynamicProperty dp, String importProp, List<DynamicObject> basedataDyObjs) {
        return MessageFormat.format(ResManager.loadKDString("{0}的值在系统中不唯一：{1}", "ImportDataConvert2DyObjHelper_3", "sit-hcsi-formplugin"), dp.getDisplayName(), basedataDyObjs.get(0).getString(importProp));
    }

    /**
     * Placeholders are the field's display name and its minimum and maximum length.
     */
    public static String getOverLengthErrorMsg(TextProp dp) {
        return MessageFormat.format(ResManager.loadKDString("{0}的值超过长度限制[{1}-{2}]", "ImportDataConvert2DyObjHelper_9", "sit-hcsi-formplugin"), dp.getDisplayName(), dp.getMinLenth(), dp.getMaxLenth());
    }

    /**
     * A null value is shown as empty text.
     */
    public static String getFixedFieldModifiedErrorMsg(String propName, String value) {
        return MessageFormat.format(ResManager.loadKDString("{0}的值不支持修改：{1}", "ImportDataConvert2DyObjHelper_7", "sit-hcsi-formplugin"), propName, value == null ? "" : value);
    }

    public static String getFieldCanNotModifiedErrorMsg(String statusName) {
        return MessageFormat.format(ResManager.loadKDString("{0}的数据不能修改", "ImportDataConvert2DyObjHelper_10", "sit-hcsi-formplugin"), statusName);
    }

    /**
     * Message for a required value missing in a row or an entry row.
     */
    public static String getMustFieldEmptyErrorMsg(String propName) {
        return MessageFormat.format(ResManager.loadKDString("数据行或者分录行存在未录入：{0}", "ImportDataConvert2DyObjHelper_8", "sit-hcsi-formplugin"), propName);
    }

    /**
     * Localized label for the import property used in lookup messages. Only number, empnumber and
     * name are known; anything else gives an empty string.
     */
    public static String getImportPropDisName(String importProp) {
        if (SITStringUtils.equals(importProp, "number")) {
            return ResManager.loadKDString("编码", "ImportDataConvert2DyObjHelper_4", "sit-hcsi-formplugin");
        } else if (SITStringUtils.equals(importProp, "empnumber")) {
            return ResManager.loadKDString("工号", "ImportDataConvert2DyObjHelper_11", "sit-hcsi-formplugin");
        } else {
            return SITStringUtils.equals(importProp, "name") ? ResManager.loadKDString("名称", "ImportDataConvert2DyObjHelper_5", "sit-hcsi-formplugin") : "";
        }
    }

    /**
     * True only when status is C and enable is 1; both basedata fill methods reject a record
     * otherwise.
     */
    public static boolean isUseStatusQualified(DynamicObject basedata) {
        boolean isQualified = true;
        if (!SITStringUtils.equals(basedata.getString("status"), "C") || !SITStringUtils.equals(basedata.getString("enable"), "1")) {
            isQualified = false;
        }

        return isQualified;
    }

    /**
     * A null logger drops the message. If the row already has cached entries, the message is
     * appended to that list and the cache is written back. Otherwise logger.log creates the row's
     * first entry and the chained fail() is applied to it.
     */
    public static void log(int rowIndex, String errorMsg, ImportLogger logger) {
        if (logger == null) {
            return;
        }

        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }

    }
}
