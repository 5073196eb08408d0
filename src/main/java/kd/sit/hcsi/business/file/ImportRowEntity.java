/*
 * Holds one parsed import row: its index, its raw JSON cells, and the data objects built from it,
 * keyed by entity id.
 */
package kd.sit.hcsi.business.file;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入行：行号、行数据，以及按实体标识生成的数据对象
 */
public class ImportRowEntity {
    private final int rowIndex;
    private final JSONObject data;
    /**
     * Built empty for each row; putting under an entity id that is already there replaces the
     * earlier object.
     */
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);

    public ImportRowEntity(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        return entityDyobjs.get(entityId);
    }

    public void putEntityDyobj(String entityId, DynamicObject entityDyobj) {
        entityDyobjs.put(entityId, entityDyobj);
    }
}
