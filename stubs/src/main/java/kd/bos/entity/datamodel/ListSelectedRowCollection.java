// Stand-in of the platform's ListSelectedRowCollection: the rows selected on a list, as primary keys.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
