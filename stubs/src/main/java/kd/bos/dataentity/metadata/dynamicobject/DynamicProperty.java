// Stand-in of the platform's dynamic property: name, column alias, value class and display name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private Class<?> propertyType = Object.class;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
