/*
 * Stand-in for the host platform's data service (kd.bos): whole objects (copies) of the entity
 * whose rows pass the filters; the select list is not needed, the whole object is loaded.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Copies of the stored objects with these pks, in their order; missing ones are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> Store.load(type.getName(), pk)).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.find(entityName, filters).stream().map(o -> Store.copy(o, false)).toArray(DynamicObject[]::new);
    }

    /** A new, empty object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    /** A copy of the stored object with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /** A copy of the first object whose rows pass the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** The stored object with that pk, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entityName, filters);
        return found.isEmpty() ? null : Store.copy(found.get(0), false);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** Copies of the stored objects with these pks, by pk; missing ones are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        Arrays.stream(pks).map(pk -> Store.load(entityName, pk)).filter(o -> o != null).forEach(o -> objects.put(o.getPkValue(), o));
        return objects;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        Query.find(entityName, filters).forEach(o -> objects.put(o.getPkValue(), Store.copy(o, false)));
        return objects;
    }
}
