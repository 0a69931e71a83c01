/* Stand-in for the host platform's metadata API (kd.bos): the field that holds the type of a base data field of several types. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {

    public ItemClassTypeProp(String name) {
        super(name);
    }
}
