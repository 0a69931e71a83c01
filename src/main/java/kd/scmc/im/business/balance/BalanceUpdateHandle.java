/*
 * Reports whether the new period balance table is switched on by checking the NEWPERIODBAL
 * supply-chain application parameter.
 */
package kd.scmc.im.business.balance;

import kd.scmc.im.business.helper.SupplyChainParameterHelper;

/**
 * 余额更新处理
 */
public class BalanceUpdateHandle {

    /**
     * 是否启用新期间余额表（im_inv_periodbalance），由供应链参数 NEWPERIODBAL 控制
     */
    public static boolean isNewPeriodBal() {
        return SupplyChainParameterHelper.getEnableScmParam("NEWPERIODBAL");
    }
}
