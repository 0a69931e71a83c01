/*
 * Checks every entry row of each bill. After all bills are scanned, it throws one business
 * exception listing each row whose quantity is non-zero but whose base quantity is zero.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 收货入库单物料基本数量校验
 */
public class InvCheckRecInBillMatBaseQtyHelper {

    /**
     * 有数量的分录行基本数量不能为0，否则中止该操作
     */
    public static void checkBaseQtyList(DynamicObject[] bills, String operationKey) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getBigDecimal("qty").signum() != 0 && rows.get(i).getBigDecimal("baseqty").signum() == 0) {
                    // Row numbers are 1-based positions in the collection, e.g. index 2 is
                    // reported as row 3. The operation key is shown exactly as passed in.
                    errors.add(ResManager.loadKDString("单据“{0}”第{1}行有数量但基本数量为0，不能{2}。", "InvCheckRecInBillMatBaseQtyHelper_0",
                        "scmc-im-opplugin", bill.getString("billno"), i + 1, operationKey));
                }
            }
        }
        if (!errors.isEmpty()) {
            // Messages are joined by newlines, so one exception reports the problems of all bills
            // together.
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
