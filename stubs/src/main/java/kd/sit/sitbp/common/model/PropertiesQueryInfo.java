// Stand-in of the SIT base module's query description: an entity and the properties to read (the
// stand-in store always reads whole objects, so only the entity is kept).
package kd.sit.sitbp.common.model;

public class PropertiesQueryInfo {
    private final String entityName;

    private PropertiesQueryInfo(String entityName) {
        this.entityName = entityName;
    }

    public static PropertiesQueryInfo special(String entityName, String[] properties) {
        return new PropertiesQueryInfo(entityName);
    }

    public String getEntityName() {
        return entityName;
    }
}
