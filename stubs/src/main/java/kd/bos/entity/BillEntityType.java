/* Stand-in for the host platform's metadata API (kd.bos): the type of a bill (every form's type here). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
