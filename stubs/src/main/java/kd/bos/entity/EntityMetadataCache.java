/* Stand-in for the host platform's metadata cache (kd.bos): the types derived from the data file. */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import host.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }

    /** The form's operations ("$meta" "operations"), each with "key" and "name". */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return Store.type(entityNumber).getOperations();
    }
}
