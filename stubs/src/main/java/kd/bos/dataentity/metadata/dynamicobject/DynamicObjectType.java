/* Stand-in for the host platform's metadata API (kd.bos): the type of a DynamicObject. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The display name that the data file's $meta gives, else the name itself. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Stand-in: the properties in the order that they were first seen. */
    public Collection<DynamicProperty> getPropertyList() {
        return properties.values();
    }

    /** Stand-in: the property of that name, added to the type when it is new. */
    public DynamicProperty addProperty(String name) {
        DynamicProperty property = properties.get(name);
        return property != null ? property : setProperty(new DynamicProperty(name));
    }

    /** Stand-in: puts the property in the type, in place of one of the same name. */
    public DynamicProperty setProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
        return property;
    }
}
