/* Stand-in for the host platform's metadata service (kd.bos): the types derived from the data file. */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}
