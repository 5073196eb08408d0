// Stand-in of the SIT base module's query description: an entity and the properties to read.
package kd.sit.sitbp.common.model;

public class PropertiesQueryInfo {
    private final String entityName;
    private final String[] properties;

    private PropertiesQueryInfo(String entityName, String[] properties) {
        this.entityName = entityName;
        this.properties = properties;
    }

    public static PropertiesQueryInfo special(String entityName, String[] properties) {
        return new PropertiesQueryInfo(entityName, properties);
    }

    public String getEntityName() {
        return entityName;
    }
}
