package kd.scmc.im.validator.integration;

/**
 * EAS集成反写-领料出库单：结算币种取组织本位币，出库库存状态和类型取库存事务的默认值，均为通用处理
 */
public class MaterialReqOutIntegrationHandle extends EASIntegrationHandle {
}
