/*
 * Material scope rule that reads the row's unqualifiedwarehouse (unqualifiedwarehouse1 on
 * sub-rows) instead of warehouse; strict acts as in the parent.
 */
package kd.scmc.im.business.helper.datactrl;

/**
 * 物料范围（质检单不合格仓库）：取分录行不合格仓库的仓库设置
 */
public class UnQualifiedMaterielScopeResultHandle extends MaterielScopeResultHandle {

    public UnQualifiedMaterielScopeResultHandle(boolean strict) {
        super(strict);
    }

    @Override
    protected String getWarehouseField() {
        return "unqualifiedwarehouse";
    }
}
