/* Stand-in for the host platform (kd.bos): references are read from the store when they are used, so there is nothing to fill. */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
