/* Stand-in for the host platform's metadata API (kd.bos): a base data field of several types, whose type is in another field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
