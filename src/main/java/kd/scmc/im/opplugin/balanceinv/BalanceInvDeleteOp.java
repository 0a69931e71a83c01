/*
 * Releases stock reservations when balance-inventory advice bills are deleted.
 * BalanceAdviseDeleteValidator is registered for the delete. Inside the transaction, and only when
 * BalanceInvExecuteHelper reports that reservation is needed, the deleted bills are reloaded by
 * primary key. They are then passed to InvAdviceReserveRelease.releaseReserve.
 */
package kd.scmc.im.opplugin.balanceinv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.opplugin.balanceinv.validator.BalanceAdviseDeleteValidator;
import kd.scmc.im.utils.InvAdviceReserveRelease;

/**
 * 平衡库存单删除操作插件
 */
public class BalanceInvDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BalanceAdviseDeleteValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
        if (needReserve) {
            DynamicObject[] invAdviceBill = e.getDataEntities();
            Long[] ids = new Long[invAdviceBill.length];
            for (int i = 0; i < invAdviceBill.length; i++) {
                // Assumes Long primary keys; any other key type throws ClassCastException and
                // aborts the delete.
                ids[i] = (Long) invAdviceBill[i].getPkValue();
            }
            // Reloads full bills from their IDs rather than passing the operation's own entities
            // to the release call.
            DynamicObject[] selectedBill = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));
            InvAdviceReserveRelease.releaseReserve(selectedBill, false);
        }
    }
}
