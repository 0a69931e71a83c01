/*
 * Stand-in for the host platform's database: entity name -> objects by primary key, in memory.
 * Loads hand out copies; a save stores a copy. References are held as Ref and read lazily. A
 * snapshot is cheap because stored objects are never changed in place, only replaced. A form
 * that "$meta" gives as a view on an entry keeps its objects as that entry's rows.
 */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;

public final class Store {

    private static final Map<String, BillEntityType> TYPES = new HashMap<>();
    private static Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();
    private static final Map<String, Object> SETTINGS = new HashMap<>();
    private static long lastId;

    private Store() {
    }

    /** Empties the store, its types and settings. */
    public static void reset() {
        TYPES.clear();
        data = new LinkedHashMap<>();
        SETTINGS.clear();
        lastId = 0L;
    }

    public static BillEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    /** A host setting from the data file ("$user", "$option", ...), or null. */
    public static Object setting(String key) {
        return SETTINGS.get(key);
    }

    public static void setSetting(String key, Object value) {
        SETTINGS.put(key, value);
    }

    public static long newId() {
        return ++lastId;
    }

    public static Long pk(Object pk) {
        return pk == null || "".equals(pk) ? null : Long.valueOf(pk.toString());
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject load(String entity, Object pk) {
        Map<String, Object> view = view(entity);
        if (view != null) {
            return viewObjects(entity, view).stream().filter(o -> o.getPkValue().equals(pk(pk))).findFirst().orElse(null);
        }
        Map<Long, DynamicObject> objects = data.get(entity);
        DynamicObject stored = objects == null || pk == null ? null : objects.get(pk(pk));
        return stored == null ? null : copy(stored, false);
    }

    /** A copy of the stored object, or an object with only its id when none is stored. */
    public static DynamicObject target(String entity, Object pk) {
        DynamicObject target = load(entity, pk);
        if (target == null) {
            target = new DynamicObject(type(entity));
            target.set("id", pk);
        }
        return target;
    }

    /** The entity whose $meta table is the given one. */
    public static String entityOfTable(String table) {
        return TYPES.values().stream().filter(t -> table.equalsIgnoreCase(t.getTableName())).map(BillEntityType::getName)
            .findFirst().orElseThrow(() -> new IllegalArgumentException("no entity has table " + table));
    }

    public static List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** The stored objects themselves, to be read only. */
    public static Collection<DynamicObject> all(String entity) {
        Map<String, Object> view = view(entity);
        if (view != null) {
            return viewObjects(entity, view);
        }
        Map<Long, DynamicObject> objects = data.get(entity);
        return objects == null ? Collections.emptyList() : new ArrayList<>(objects.values());
    }

    public static boolean contains(String entity, Object pk) {
        if (view(entity) != null) {
            return load(entity, pk) != null;
        }
        Map<Long, DynamicObject> objects = data.get(entity);
        return objects != null && pk != null && objects.containsKey(pk(pk));
    }

    /** Stores a copy of the object; the object and its rows get new ids where they have none. */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        Map<String, Object> view = view(obj.getDataEntityType().getName());
        if (view != null) {
            saveInView(obj, view);
            return;
        }
        data.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(pk(obj.getPkValue()), copy(obj, true));
    }

    /**
     * The "$meta" view of a form on an entry: {"entity", "entry", "parent": the form's reference to
     * the entity's object, "header": the form's fields of that object, "fields": {form field: row
     * field}}, or null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(String entity) {
        Object meta = SETTINGS.get("$meta");
        Object type = meta instanceof Map ? ((Map<String, Object>) meta).get(entity) : null;
        return type instanceof Map ? (Map<String, Object>) ((Map<String, Object>) type).get("view") : null;
    }

    /** The view's objects: one for each row of the entry of the stored objects of its entity. */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> viewObjects(String entity, Map<String, Object> view) {
        List<DynamicObject> objects = new ArrayList<>();
        String of = (String) view.get("entity");
        for (DynamicObject parent : all(of)) {
            for (DynamicObject row : parent.getDynamicObjectCollection((String) view.get("entry"))) {
                DynamicObject obj = new DynamicObject(type(entity));
                obj.set("id", row.getPkValue());
                obj.set((String) view.get("parent"), new Ref(of, pk(parent.getPkValue())));
                ((List<String>) view.get("header")).forEach(field -> obj.set(field, parent.getValues().get(field)));
                ((Map<String, String>) view.get("fields")).forEach((field, rowField) -> obj.set(field, row.getValues().get(rowField)));
                obj.getDataEntityState().setFromDatabase(true);
                objects.add(obj);
            }
        }
        return objects;
    }

    /** Stores an object of a view as the row of the same id in the entry of its parent object. */
    @SuppressWarnings("unchecked")
    private static void saveInView(DynamicObject obj, Map<String, Object> view) {
        String parentField = (String) view.get("parent");
        DynamicObject parent = load((String) view.get("entity"), obj.getLong(parentField));
        if (parent == null) {
            throw new IllegalStateException(obj.getDataEntityType().getName() + " " + obj.getPkValue() + " has no " + parentField);
        }
        DynamicObjectCollection rows = parent.getDynamicObjectCollection((String) view.get("entry"));
        DynamicObject row = rows.stream().filter(r -> pk(r.getPkValue()).equals(pk(obj.getPkValue()))).findFirst().orElse(null);
        if (row == null) {
            row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", obj.getPkValue());
            rows.add(row);
        }
        for (Map.Entry<String, String> field : ((Map<String, String>) view.get("fields")).entrySet()) {
            if (obj.getValues().containsKey(field.getKey())) {
                row.set(field.getValue(), obj.getValues().get(field.getKey()));
            }
        }
        save(parent);
    }

    public static void delete(String entity, Object pk) {
        Map<Long, DynamicObject> objects = data.get(entity);
        if (objects != null && pk != null) {
            objects.remove(pk(pk));
        }
    }

    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, objects) -> copy.put(entity, new LinkedHashMap<>(objects)));
        return copy;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        data = new LinkedHashMap<>();
        snapshot.forEach((entity, objects) -> data.put(entity, new LinkedHashMap<>(objects)));
    }

    /** Notes an id that the data file gives, so that new ids come after it. */
    public static void seeId(Object pk) {
        Long id = pk(pk);
        if (id != null && id > lastId) {
            lastId = id;
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk(pk) == 0L) {
            obj.set("id", newId());
        }
        for (DynamicProperty prop : new ArrayList<>(obj.getDataEntityType().getPropertyList())) {
            if (prop.getItemType() != null) {
                obj.getDynamicObjectCollection(prop.getName()).forEach(Store::assignIds);
            }
        }
    }

    /** A copy whose references are all unresolved Refs, marked as held by the store or not. */
    public static DynamicObject copy(DynamicObject src, boolean stored) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(!stored);
        src.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                DynamicObject target = (DynamicObject) value;
                Long pk = pk(target.getPkValue());
                value = pk == null || pk == 0L ? null : new Ref(target.getDataEntityType().getName(), pk);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectType rowType = rows.getDynamicObjectType() != null ? rows.getDynamicObjectType()
                    : src.getDataEntityType().getProperty(name).getItemType();
                DynamicObjectCollection copies = new DynamicObjectCollection(rowType, copy);
                rows.forEach(row -> copies.add(copy(row, stored)));
                value = copies;
            }
            copy.getValues().put(name, value);
        });
        copy.setStored(stored);
        return copy;
    }
}
