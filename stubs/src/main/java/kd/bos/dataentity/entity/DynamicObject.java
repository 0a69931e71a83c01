/*
 * Stand-in for the host platform (kd.bos): a data entity. Values are simple values, references
 * (resolved from the store when read) and entries (DynamicObjectCollection). get() walks dotted
 * paths through references; "x_id" is the pk of reference x. Typed getters give the host's
 * defaults for absent values.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Ref;
import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/**
 * Keeps values in insertion order and grows its type as they are set: set() adds the property,
 * records a reference's entity or an entry's row type, and learns a simple value's class, with
 * Integer counted as Long. A reference is held as a Ref and read through the store, and a Long
 * read from a BigDecimal property comes back as a BigDecimal. The stored flag stops reads of an
 * object the store holds from caching resolved references or new empty entries in its values, so
 * snapshots that share those objects stay unchanged.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;
    private boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            if (prop.getItemType() != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), this);
                if (!stored) {
                    values.put(name, rows);
                }
                return rows;
            }
            return prop.defaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty ref = refProperty(name);
        if (ref != null) {
            DynamicObject target = (DynamicObject) get(ref.getName());
            return target == null ? 0L : target.getPkValue();
        }
        return null;
    }

    private Object resolve(String name, Object value) {
        if (!(value instanceof Ref)) {
            DynamicProperty prop = type.getProperty(name);
            if (value instanceof Long && prop != null && prop.getValueType() == BigDecimal.class) {
                return BigDecimal.valueOf((Long) value);
            }
            return value;
        }
        Ref ref = (Ref) value;
        DynamicObject target = Store.target(ref.entity, ref.pk);
        if (!stored) {
            values.put(name, target);
        }
        return target;
    }

    /** The reference property x of a name "x_id" that the type does not know itself. */
    private DynamicProperty refProperty(String name) {
        if (!name.endsWith("_id") || type.getProperty(name) != null) {
            return null;
        }
        DynamicProperty prop = type.getProperty(name.substring(0, name.length() - 3));
        return prop != null && prop.getRefEntity() != null ? prop : null;
    }

    public void set(String name, Object value) {
        DynamicProperty ref = refProperty(name);
        if (ref != null) {
            name = ref.getName();
        }
        DynamicProperty prop = type.addProperty(name);
        if (value instanceof DynamicObject) {
            if (prop.getRefEntity() == null) {
                prop.setRefEntity(((DynamicObject) value).getDataEntityType().getName());
            }
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (prop.getItemType() == null) {
                prop.setItemType(rows.getDynamicObjectType() != null ? rows.getDynamicObjectType() : new EntryType(name));
            }
            rows.setParent(this);
        } else if (value instanceof Ref) {
            if (prop.getRefEntity() == null) {
                prop.setRefEntity(((Ref) value).entity);
            }
        } else if (prop.getRefEntity() != null) {
            // a reference set by its pk
            long pk = value == null ? 0L : Long.parseLong(value.toString());
            // A reference property given a pk such as "42" holds Ref(entity, 42); null, 0 or "0"
            // clears it, and a non-numeric string throws NumberFormatException.
            value = pk == 0L ? null : new Ref(prop.getRefEntity(), pk);
        } else if (value != null) {
            prop.learnValueType(value instanceof Integer ? Long.class : value.getClass());
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? "" : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || "".equals(v) ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The entry's rows; an entry that the data never showed is added to the type, empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        if (type.getProperty(name) == null && !values.containsKey(name) && name.indexOf('.') < 0) {
            type.addProperty(name).setItemType(new EntryType(name));
        }
        return (DynamicObjectCollection) get(name);
    }

    /** Stand-in: the values as they are held, references unresolved or resolved. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Stand-in: marks an object held by the store, whose reads must not change it. */
    public void setStored(boolean stored) {
        this.stored = stored;
    }
}
