// Stand-in of the SIT base module's data service: queries on the stand-in store, the display texts
// of combo and boolean fields, and the masking rules of fields (none: no privacy rules here).
package kd.sit.sitbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import standin.Metadata;
import standin.Query;

public class SitDataServiceHelper {
    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return commonQuery(info, filters, null);
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return Query.load(info.getEntityName(), filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static int count(String entityName, List<QFilter> filters, String[] properties) {
        return Query.load(entityName, filters.toArray(new QFilter[0]), null).size();
    }

    /** No field carries a masking rule on the stand-in. */
    public static Map<String, IDataEntityProperty> generateDesensitizeMap(IDataEntityType type, List<String> properties) {
        return new HashMap<>(0);
    }

    /** For each combo property (and boolean, when asked) the value to its display text. */
    public static Map<String, Map<String, String>> resolveCombAndBooleanValues(String entityName, List<String> properties, boolean withBoolean) {
        Map<String, Map<String, String>> result = new HashMap<>(properties.size());
        for (String path : properties) {
            IDataEntityProperty property = Metadata.property(Metadata.get(entityName), path);
            Map<String, String> names = new HashMap<>();
            if (property instanceof ComboProp) {
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    names.put(item.getValue(), item.getName().getLocaleValue());
                }
            } else if (property instanceof BooleanProp && withBoolean) {
                names.put("true", SInsuranceInfoEnum.COMMON_YES.getErrInfo());
                names.put("false", SInsuranceInfoEnum.COMMON_NO.getErrInfo());
            } else {
                continue;
            }
            result.put(path, names);
        }
        return result;
    }
}
