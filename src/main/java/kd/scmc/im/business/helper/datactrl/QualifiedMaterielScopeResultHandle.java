/*
 * Material scope rule that reads the row's qualifiedwarehouse (qualifiedwarehouse1 on sub-rows)
 * instead of warehouse; strict acts as in the parent.
 */
package kd.scmc.im.business.helper.datactrl;

/**
 * 物料范围（质检单合格仓库）：取分录行合格仓库的仓库设置
 */
public class QualifiedMaterielScopeResultHandle extends MaterielScopeResultHandle {

    public QualifiedMaterielScopeResultHandle(boolean strict) {
        super(strict);
    }

    @Override
    protected String getWarehouseField() {
        return "qualifiedwarehouse";
    }
}
