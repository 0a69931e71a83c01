/* Stand-in for the host platform (kd.bos): what a validator knows of its operation. */
package kd.bos.entity.validate;

import kd.bos.entity.BillEntityType;

public class ValidateContext {

    private final BillEntityType billEntityType;

    public ValidateContext(BillEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public BillEntityType getBillEntityType() {
        return billEntityType;
    }
}
