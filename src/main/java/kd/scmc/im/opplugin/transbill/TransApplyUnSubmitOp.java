/*
 * On withdrawing a submitted bill, every entry row has its four remaining transfer quantities
 * cleared to null inside the transaction. In the hook before the transaction, each row's status is
 * set back to "A". Together these reverse what the submit operation writes on rows, while the
 * header's last-update fields are not touched. onPreparePropertys loads just the remainder and
 * status fields.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 功能描述：调拨申请单撤销操作插件
 */
public class TransApplyUnSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 功能描述：获取操作插件要处理的字段Key数组
     * 参数：e：准备参数事件对象
     * 返回值：void
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only fields this operation sets are listed, since no quantity is read here.
        List<String> keys = e.getFieldKeys();
        keys.add("material");
        keys.add("remaintransoutbaseqty");
        keys.add("remaintransoutqty");
        keys.add("remtrsinbaseqty");
        keys.add("remtrsinqty");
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
        // Each row of each bill is cleared, so a bill with three rows ends with twelve null
        // remainder values.
        for (DynamicObject bill : entities) {
            // 单据体
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            // 遍历行
            for (DynamicObject row : dt) {
                // 剩余转出基本数量
                row.set("remaintransoutbaseqty", null);
                // 剩余转出数量
                row.set("remaintransoutqty", null);
                // 剩余转入基本数量
                row.set("remtrsinbaseqty", null);
                // 剩余转入数量
                row.set("remtrsinqty", null);
            }
        }
    }

    /**
     * 功能描述：操作事务开始之前
     * 参数：e:事务开启事件对象
     * 返回值：void
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The status is reset for all rows, whatever their current value.
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObjectCollection collection = data.getDynamicObjectCollection("billentry");
            collection.forEach(v -> v.set("rowbillstatus", "A"));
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
