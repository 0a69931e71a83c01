/*
 * On submit of an outsourced purchase inbound bill, it rewrites each material entry's outsourcing
 * verification figures inside the operation transaction. Unverified quantities become quantity
 * minus returned quantity, and verified quantities restart at zero. Every bill and every entry is
 * treated the same way.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 委外采购入库单的提交操作插件
 */
public class OsPurInBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The return quantities are requested because the subtractions below read them.
        e.getFieldKeys().add("returnqty");// 退货数量
        e.getFieldKeys().add("returnbaseqty"); // 退货基本数量
        e.getFieldKeys().add("osunverifyqty"); // 未核销数量
        e.getFieldKeys().add("osunverifybaseqty");// 未核销基本数量
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        
        try (TraceSpan span = Tracer.create("PurInBillSubmitOp", "beginOperationTransaction");) {
            super.beginOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    BigDecimal baseQty = entry.getBigDecimal("baseqty");
                    BigDecimal qty = entry.getBigDecimal("qty");
                    BigDecimal returnQty = entry.getBigDecimal("returnqty");
                    // Example: qty 10 with returnqty 3 gives osunverifyqty 7.
                    entry.set("osunverifyqty", qty.subtract(returnQty));
                    BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
                    // The base-unit pair is worked out separately from its own fields, so the two
                    // units never draw on each other.
                    entry.set("osunverifybaseqty", baseQty.subtract(returnBaseQty));
                    // With verified amounts at zero, unverified plus verified equals quantity less
                    // returns right after submit.
                    entry.set("osverifybaseqty", BigDecimal.ZERO);
                    entry.set("osverifyqty", BigDecimal.ZERO);
                }
            }
        } 
    }
}
