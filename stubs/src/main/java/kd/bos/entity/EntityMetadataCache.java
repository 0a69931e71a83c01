/* Stand-in for the host platform's metadata cache (kd.bos): the types derived from the data file. */
package kd.bos.entity;

import host.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}
