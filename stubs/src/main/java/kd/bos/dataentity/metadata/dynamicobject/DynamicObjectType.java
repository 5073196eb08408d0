// Stand-in of the platform's dynamic entity type: a name, a table alias and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private String displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDisplayNameText() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayNameText(String displayName) {
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getDisplayNameText());
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }
}
