// Stand-in of the platform's metadata cache: entity types read from metadata/<app>.json.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
