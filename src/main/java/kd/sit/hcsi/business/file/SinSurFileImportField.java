/*
 * Describes one import column bound to a basedata or multi-basedata property of the file entity.
 * It holds the target entity id, the key field used to match imported text, the imported values, a
 * permission filter and the matching database rows. getBaseDataVal turns an imported string back
 * into those rows, so dbValue and importPropKey must be set before it is called.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class SinSurFileImportField {
    //控件标识
    private String fieldKey;
    //引入字段的基础数据实体Id
    private String baseDataEntityId;
    //引入字段的唯一标识字段名称 可能是id name number
    private String importPropKey;
    //引入控件 与社保档案entity中的字段绑定 直接通过引入控件将 sinSurFile.set(dynamicProperty.getName()) property类型只有两种 baseData mulBase
    private IDataEntityProperty dynamicProperty;

    public SinSurFileImportField(String fieldKey, String baseDataEntityId, IDataEntityProperty dynamicProperty) {
        this.fieldKey = fieldKey;
        this.baseDataEntityId = baseDataEntityId;
        this.dynamicProperty = dynamicProperty;
    }

    //引入的值
    private List<String> importValues = new ArrayList<>();
    //权限过滤的条件
    private QFilter permQFilter;
    //数据库中的值基础资料可能是单选的也可能是多选的 实际导入引用会转换成map和字段进行匹配
    private List<DynamicObject> dbValue;
    /**
     * Cache from an import key field to a map of that field's value to the rows holding it.
     */
    private Map<String, Map<String, List<DynamicObject>>> dbValueGroupByImportPropKey = new HashMap<>();

    public List<DynamicObject> getBaseDataVal(String baseDataVal) {
        // The grouping is cached per importPropKey, so replacing dbValue afterwards does not
        // refresh a key that is already cached.
        Map<String, List<DynamicObject>> dbValueGroup = dbValueGroupByImportPropKey.get(importPropKey);
        if (dbValueGroup == null) {
            dbValueGroup = dbValue.stream().collect(Collectors.groupingBy(dy -> dy.getString(importPropKey)));
            dbValueGroupByImportPropKey.put(importPropKey, dbValueGroup);
        }
        List<DynamicObject> result = new ArrayList<>();
        if (this.dynamicProperty instanceof BasedataProp) {
            List<DynamicObject> dynamicObjects = dbValueGroup.get(baseDataVal);
            if (dynamicObjects != null) {
                result.addAll(dynamicObjects);
            }
        } else if (this.dynamicProperty instanceof MulBasedataProp) {
            // Multi-select input is split on commas without trimming, so "A, B" looks up "A" and "
            // B". Rows for each part are appended, so a repeated part adds its rows twice.
            // Properties of any other type get an empty list.
            String[] baseDataVals = baseDataVal.split(",");
            for (String dataVal : baseDataVals) {
                List<DynamicObject> dynamicObjects = dbValueGroup.get(dataVal);
                if (dynamicObjects != null) {
                    result.addAll(dynamicObjects);
                }
            }
        }
        return result;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getImportPropKey() {
        return importPropKey;
    }

    public void setImportPropKey(String importPropKey) {
        this.importPropKey = importPropKey;
    }

    public IDataEntityProperty getDynamicProperty() {
        return dynamicProperty;
    }

    public void setDynamicProperty(IDataEntityProperty dynamicProperty) {
        this.dynamicProperty = dynamicProperty;
    }

    public String getBaseDataEntityId() {
        return baseDataEntityId;
    }

    public void setBaseDataEntityId(String baseDataEntityId) {
        this.baseDataEntityId = baseDataEntityId;
    }

    public List<String> getImportValues() {
        return importValues;
    }

    public void setImportValues(List<String> importValues) {
        this.importValues = importValues;
    }

    public QFilter getPermQFilter() {
        return permQFilter;
    }

    public void setPermQFilter(QFilter permQFilter) {
        this.permQFilter = permQFilter;
    }

    public List<DynamicObject> getDbValue() {
        return dbValue;
    }

    public void setDbValue(List<DynamicObject> dbValue) {
        this.dbValue = dbValue;
    }
}
