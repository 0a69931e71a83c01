/*
 * Stand-in for the host platform's metadata API (kd.bos). A property is a simple field (the class
 * of its values), a reference to another entity, or an entry (the type of its rows); the stand-in
 * derives it from the data that it sees.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private String displayName;
    private Class<?> valueType;
    private String refEntity;
    private DynamicObjectType itemType;
    private DynamicObjectType parent;

    public DynamicProperty(String name) {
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

    /** Stand-in: the entity that a reference property points to, null for other properties. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Stand-in: the row type of an entry property, null for other properties. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    /** The type that holds this property. */
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Learns the class of a simple value: a field seen with decimals is a decimal field. */
    public void learnValueType(Class<?> type) {
        if (valueType == null || type == BigDecimal.class && Number.class.isAssignableFrom(valueType)) {
            valueType = type;
        }
    }

    /** The value that an object holds for this property until one is set: the host's defaults. */
    public Object defaultValue() {
        if (valueType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (valueType == Long.class) {
            return 0L;
        }
        if (valueType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (valueType == String.class) {
            return "";
        }
        return null;
    }
}
