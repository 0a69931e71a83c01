/*
 * On unaudit of a transfer-out bill, clears each entry row's remaining transfer-in quantities
 * inside the transaction. It then passes the bills to the same helper the audit plugin uses to
 * update the transfer-in closed flag.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.im.business.helper.TransInIsOverHelper;

/**
 * @desc 调拨出库单
 */
public class TransOutUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 预加载字段
        List<String> keys = e.getFieldKeys();
        keys.add("remaintransinbaseqty");
        keys.add("remaintransinqty");
        keys.add("baseqty");
        keys.add("transinbaseqty");
        keys.add("mainbillentity");
        keys.add("mainbillid");
        keys.add("transitowner");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : dt) {
                // Audit copies qty and baseqty into these fields, but unaudit sets both to null
                // rather than zero, so the rows hold no remaining figure afterwards.
                row.set("remaintransinbaseqty", null);
                row.set("remaintransinqty", null);

            }
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
         // The helper runs in endOperationTransaction, after beginOperationTransaction has cleared
         // the remaining amounts.
         DynamicObject[] entities = e.getDataEntities();
        // 根据调拨出库单，更新调拨入库是否关闭字段
        TransInIsOverHelper.updateTransOver4OutBills(entities);
    }
}
