package kd.scmc.im.consts;

/**
 * 库存调整单常量：预置业务类型（bd_biztype）的主键
 */
public class AdjustBillConst {

    /** 物料转换 */
    public static final Long BIZTYPE_MATERIALADJUST = 201L;
    /** 批次转换 */
    public static final Long BIZTYPE_LOTADJUST = 202L;
    /** 状态转换 */
    public static final Long BIZTYPE_STATUSADJUST = 203L;
    /** 序列号转换 */
    public static final Long BIZTYPE_SNADJUST = 204L;
    /** 计量单位转换 */
    public static final Long BIZTYPE_UNITADJUST = 205L;
    /** 检验转换 */
    public static final Long BIZTYPE_INSPECTADJUST = 206L;
    /** 其他转换 */
    public static final Long BIZTYPE_OTHERADJUST = 207L;
}
