package kd.scmc.im.consts;

/**
 * 预置库存事务（im_invscheme）的主键，与其编码相同
 */
public class InvschemeConsts {

    /** 委托代销售出 */
    public static final Long INVSCHEM_ENTRUST_SALEOUT = 231L;
    /** 委托代销售出退回 */
    public static final Long INVSCHEM_ENTRUST_SALEOUT_BACK = 2311L;
    /** 直运销售出库 */
    public static final Long INVSCHEM_DIRECTTRAN_SALE_OUT = 2101L;
}
