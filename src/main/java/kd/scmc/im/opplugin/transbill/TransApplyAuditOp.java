/*
 * On audit, every entry row of each bill gets its four remaining transfer-out and transfer-in
 * quantities reset from the row's base quantity and audited quantity, and its row status set to
 * "C". onPreparePropertys names the fields that beginOperationTransaction later reads and writes.
 * afterExecuteOperationTransaction only delegates to the base class.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 功能描述：调拨申请单审核操作插件
 */
public class TransApplyAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 功能描述：获取操作插件要处理的字段Key数组
     * 参数：e：准备参数事件对象
     * 返回值：void
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields not added to this list are not loaded for the operation, so every key read or set
        // in beginOperationTransaction has to appear here.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("remaintransoutbaseqty");
        keys.add("remaintransoutqty");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("remtrsinbaseqty");
        keys.add("remtrsinqty");
        keys.add("auditqty");
        keys.add("rowbillstatus");
    }

    /**
     * 功能描述：操作事务开始之前
     * 参数：e:事务开启事件对象
     * 返回值：void
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Base remainders take baseqty and ordinary remainders take auditqty, so a row with
        // baseqty 10 and auditqty 5 ends with both base remainders at 10 and both ordinary
        // remainders at 5.
        for (DynamicObject bill : entities) {
            // 单据体
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            // 遍历行
            for (DynamicObject row : dt) {
                // 剩余转出基本数量
                row.set("remaintransoutbaseqty", row.getBigDecimal("baseqty"));
                // 剩余转出数量
                row.set("remaintransoutqty", row.getBigDecimal("auditqty"));
                // 剩余转入基本数量
                row.set("remtrsinbaseqty", row.getBigDecimal("baseqty"));
                // 剩余转入数量
                row.set("remtrsinqty", row.getBigDecimal("auditqty"));
                // 行业务状态
                row.set("rowbillstatus", "C");
            }
        }
    }

    /**
     * 功能描述：事务结束之后
     * 参数：e:操作事务参数事件参数
     * 返回值：void
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

}
