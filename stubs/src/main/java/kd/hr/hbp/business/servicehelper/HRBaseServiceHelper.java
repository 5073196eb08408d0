// Stand-in of the HR base layer's HRBaseServiceHelper: the ORM calls of one entity, on the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Query;
import standin.Store;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return generateEmptyDynamicObject().getDynamicObjectCollection(entryName).addNew();
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * selectFields is ignored in this stub, so every property of each matching row is loaded,
     * whereas the platform helper loads only the listed fields; the query, filter-based queryOne
     * and count overloads all come here and share this.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        if (pk instanceof QFilter) {
            return queryOne(selectFields, ((QFilter) pk).toArray());
        }
        return Store.loadById(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] objects = query(selectFields, filters, orderBy);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Query.flat(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter("id", "=", pk).toArray());
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, filter.toArray());
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.loadById(entityName, pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.loadById(entityName, pk);
    }

    public Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        Store.save(object);
        return object;
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateOne(DynamicObject object) {
        Store.save(object);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject object : query("id", filters)) {
            Store.delete(entityName, object.getPkValue());
        }
    }

    public int count(String selectFields, QFilter[] filters) {
        return query(selectFields, filters).length;
    }

    public boolean isExists(QFilter[] filters) {
        return count("id", filters) > 0;
    }
}
