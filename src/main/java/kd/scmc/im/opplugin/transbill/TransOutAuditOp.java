/*
 * On audit of a transfer-out bill, sets each entry row's remaining transfer-in quantities from the
 * row's own quantities. It then hands the bills to a helper that updates the transfer-in closed
 * flag. The quantities are set in beginOperationTransaction and the helper is called in
 * endOperationTransaction, so within one operation the update comes after the quantities are set.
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

public class TransOutAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> list = e.getFieldKeys();
        list.add("remaintransinbaseqty"); // 剩余可入库基本数量
        list.add("remaintransinqty");  //剩余可入库数量
        list.add("baseqty");
        list.add("qty");
        list.add("transinbaseqty");
        list.add("mainbillentity");
        list.add("mainbillid");
        list.add("transitowner");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            // Nothing has been transferred in at audit, so the remaining amount equals the full
            // amount; for example, qty 12 and baseqty 24 give remaintransinqty 12 and
            // remaintransinbaseqty 24.
            for (DynamicObject row : dt) {
                row.set("remaintransinbaseqty", row.getBigDecimal("baseqty"));
                row.set("remaintransinqty", row.getBigDecimal("qty"));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 根据调拨出库单，更新调拨入库是否关闭字段
         DynamicObject[] entities = e.getDataEntities();
        TransInIsOverHelper.updateTransOver4OutBills(entities);
    }

}
