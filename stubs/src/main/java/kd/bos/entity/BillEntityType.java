/* Stand-in for the host platform's metadata API (kd.bos): the type of a bill (every form's type here). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String mainOrg = "org";

    public BillEntityType(String name) {
        super(name);
    }

    /** The main org field: $meta's mainOrg, else "org". */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
