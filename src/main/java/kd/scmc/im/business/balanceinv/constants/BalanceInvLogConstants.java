package kd.scmc.im.business.balanceinv.constants;

/**
 * 平衡库存运行记录（im_balanceinv_log）常量
 */
public class BalanceInvLogConstants {

    /** 状态 */
    public static final String STATUS = "status";
    /** 运算编号 */
    public static final String CAL_NUM = "calnum";
    /** 状态：运行中 */
    public static final String STATUS_RUNNING = "A";
    /** 状态：用户终止 */
    public static final String STATUS_USER_STOP = "C";
}
