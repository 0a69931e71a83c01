/*
 * Checks a supply-chain application parameter by number through the generic enabled-parameter
 * lookup.
 */
package kd.scmc.im.business.helper;

/**
 * 供应链参数帮助类
 */
public class SupplyChainParameterHelper {

    /**
     * 供应链应用级参数（sbs_scmcapplevelparam）中该编码的参数是否启用
     */
    public static boolean getEnableScmParam(String number) {
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", number);
    }
}
