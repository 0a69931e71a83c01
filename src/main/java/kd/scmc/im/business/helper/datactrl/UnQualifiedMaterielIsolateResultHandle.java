package kd.scmc.im.business.helper.datactrl;

/**
 * 物料隔离（质检单不合格仓库）：质检单只有一个库管员，规则同物料隔离
 */
public class UnQualifiedMaterielIsolateResultHandle extends MaterielIsolateResultHandle {
}
