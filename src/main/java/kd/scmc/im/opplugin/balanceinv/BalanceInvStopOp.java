package kd.scmc.im.opplugin.balanceinv;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * 平衡库存手动终止
 * <p>
 * 只有状态为【运行中】，才可手工终止
 */
public class BalanceInvStopOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be requested here or they are not loaded on the operation's entities
        // read below.
        e.getFieldKeys().add(BalanceInvLogConstants.STATUS);
        e.getFieldKeys().add(BalanceInvLogConstants.CAL_NUM);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String msg = ResManager.loadKDString("只有状态为“运行中”，才可手工终止。", "BalanceInvStopOp_0", "scmc-im-opplugin", new Object[0]);
        List<String> calNums = new ArrayList<>(dataEntities.length);
        for (DynamicObject balanceInvLogInfo : dataEntities) {
            String status = balanceInvLogInfo.getString(BalanceInvLogConstants.STATUS);
            // One record that is not running throws for the whole batch, so no record is stopped
            // or saved, and no run signal is removed.
            if (!BalanceInvLogConstants.STATUS_RUNNING.equals(status)) {
                throw new KDBizException(msg);
            }
            String calNum = balanceInvLogInfo.getString(BalanceInvLogConstants.CAL_NUM);
            balanceInvLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STATUS_USER_STOP);
            calNums.add(calNum);
        }
        // The cache entries are removed once every record has passed, before the save below. If
        // that save fails, the entries stay removed while the stored status stays "running".
        calNums.forEach(BalanceInvStopOp::setStatus);
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 设置缓存终止
     */
    private static void setStatus(String calNum) {
        // The stop is signalled by removing the calc number's entry from the shared
        // "balanceInventory" distributed cache.
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("balanceInventory");
        sessionLessCache.remove(calNum);
    }
}
