/*
 * On un-audit, every entry row of each bill has its four remaining transfer quantities cleared to
 * null and its row status returned to "A". onPreparePropertys loads only the fields this step
 * touches. afterExecuteOperationTransaction just delegates.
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
 * 功能描述：调拨申请单反审核操作插件
 */
public class TransApplyUnAuditOp extends AbstractOperationServicePlugIn {


    /**
     * 功能描述：获取操作插件要处理的字段Key数组
     * 参数：e：准备参数事件对象
     * 返回值：void
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the remainder and status fields are needed, since this step writes them and reads
        // no quantities.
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
        // Null, not zero, is written, so a row that is un-audited shows empty remainders until a
        // later submit or audit fills them from baseqty and auditqty.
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
                // 行业务状态
                row.set("rowbillstatus", "A");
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
