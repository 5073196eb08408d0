// Stand-in of the SIT base module's list page helper: the list columns of an entity (its metadata's
// "list": field path to caption) and the current user's column settings (field key to visible, in
// the user's order, kept as JSON under "<entity>.listcolumns" by UserConfigServiceHelper).
package kd.sit.sitbp.business.helper.listpage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import standin.HostState;
import standin.Metadata;

public class ListPageHelper {
    public static Map<String, Boolean> getUserListColumnsVisibleMap(String entityName, boolean includeHidden) {
        String text = HostState.SETTINGS.get(RequestContext.get().getCurrUserId() + "/" + entityName + ".listcolumns");
        return text == null ? new LinkedHashMap<>() : JSON.parseObject(text, new TypeReference<LinkedHashMap<String, Boolean>>() { }, Feature.OrderedField);
    }

    public static List<ColumnEntity> getColumnEntitiesOf(String entityName) {
        MainEntityType type = Metadata.get(entityName);
        List<ColumnEntity> columns = new ArrayList<>();
        for (Map.Entry<String, Object> column : type.getListColumns().entrySet()) {
            IDataEntityProperty property = Metadata.property(type, column.getKey());
            ColumnEntity entity = new ColumnEntity();
            entity.setListFieldKey(column.getKey());
            entity.setListFieldName(String.valueOf(column.getValue()));
            SitDataTypeEnum dataType = property instanceof DecimalProp ? SitDataTypeEnum.AMOUNT
                    : property instanceof DateProp ? SitDataTypeEnum.DATE : SitDataTypeEnum.TEXT;
            entity.setDataType(dataType.getDataType());
            entity.setDisplayFormatString(dataType == SitDataTypeEnum.DATE ? "yyyy-MM-dd" : null);
            entity.setComboListColumn(property instanceof ComboProp || property instanceof BooleanProp);
            columns.add(entity);
        }
        return columns;
    }
}
