// Stand-in of the platform's ComboProp: a text field with named values.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
