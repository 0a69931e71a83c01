/*
 * Marks each transfer-out entry as fully transferred in when its remaining base quantity is zero
 * or less, then saves all bills in one call.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调拨入库是否完成
 */
public class TransInIsOverHelper {

    /**
     * 按调拨出库单分录的剩余可入库基本数量，更新并保存分录是否已全部调入（isovertrans）：有剩余数量且不大于0时为已全部调入
     */
    public static void updateTransOver4OutBills(DynamicObject[] outBills) {
        for (DynamicObject outBill : outBills) {
            for (DynamicObject row : outBill.getDynamicObjectCollection("billentry")) {
                BigDecimal remainBaseQty = (BigDecimal) row.get("remaintransinbaseqty");
                // A null remaining quantity gives false. For example, 0 or -1 give true, and 2
                // gives false.
                row.set("isovertrans", remainBaseQty != null && remainBaseQty.signum() <= 0);
            }
        }
        SaveServiceHelper.save(outBills);
    }
}
