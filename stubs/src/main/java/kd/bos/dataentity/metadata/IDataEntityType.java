// Stand-in of the platform's entity type contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
