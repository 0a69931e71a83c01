/*
 * Supplies the field keys that inventory accounting operations load, which AbstractAssembBillOp
 * adds to its prepared properties. Header keys and plain entry field names are mixed together,
 * alongside billentry and billentry.seq.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 库存单据常量
 */
public class InvBillConst {

    /**
     * 库存核算所需的核心字段：单据头字段及物料明细字段
     */
    public static List<String> getSelectorListForAcc() {
        // Each call builds a new fixed-size list, so callers should copy it before adding to it.
        return Arrays.asList("org", "billno", "billstatus", "biztime", "bookdate", "invscheme", "biztype", "billentry",
            "billentry.seq", "ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "material", "auxpty",
            "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate", "project", "baseunit", "baseqty",
            "qty", "unit2nd", "qtyunit2nd", "entrycomment");
    }
}
