/* Stand-in for the host platform's metadata API (kd.bos): the type of a form's main entity. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private String appId;
    private String tableName;
    private List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Stand-in: the table of the entity for raw SQL, from $meta. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDBRouteKey() {
        return appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Stand-in: the form's operations from $meta, each with "key" and "name". */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /** Stand-in: the name that $meta gives the operation, else its key. */
    public String getOperationName(String key) {
        return operations.stream().filter(op -> key.equals(op.get("key"))).map(op -> String.valueOf(op.get("name")))
            .findFirst().orElse(key);
    }

    /** The property of that name on the main entity or any of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    /** The fields (not the entries) of the main entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty prop : type.getPropertyList()) {
            if (prop.getItemType() == null) {
                fields.putIfAbsent(prop.getName(), prop);
            } else {
                collect(prop.getItemType(), fields);
            }
        }
    }

    private static DynamicProperty find(DynamicObjectType type, String name) {
        DynamicProperty prop = type.getProperty(name);
        for (DynamicProperty entry : type.getPropertyList()) {
            if (prop == null && entry.getItemType() != null) {
                prop = find(entry.getItemType(), name);
            }
        }
        return prop;
    }
}
