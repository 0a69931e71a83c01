/*
 * Checks, before a cancel, that each balance bill still has at least one selected entry row that
 * is neither cancelled nor closed. The rows to consider come from the cancelentryids operation
 * option; when it is absent, every row counts as selected. A bill with no such row gets one error
 * naming its bill number.
 */
package kd.scmc.im.opplugin.balanceinv.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 平衡库存取消校验：取消的（选中）分录行中须有未取消、未关闭的行
 */
public class BalanceInvCancelValidator extends AbstractValidator {

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        String cancelEntryIds = this.getOption().getVariableValue("cancelentryids", "");
        // The option holds a JSON array of entry ids as strings, so row keys below are compared
        // through String.valueOf; blank text gives null, meaning select all.
        Set<String> selectEntryIds = StringUtils.isNotBlank(cancelEntryIds) ? SerializationUtils.fromJsonString(cancelEntryIds, Set.class) : null;
        for (ExtendedDataEntity entity : this.dataEntities) {
            boolean hasOpenRow = false;
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                boolean selected = selectEntryIds == null || selectEntryIds.contains(String.valueOf(row.getPkValue()));
                // OR-accumulates over all rows, so one open selected row is enough: of two
                // selected rows, one with iscancel B and one with neither flag B, the bill passes.
                hasOpenRow |= selected && !"B".equals(row.getString("iscancel")) && !"B".equals(row.getString("isclosed"));
            }
            if (!hasOpenRow) {
                this.addErrorMessage(entity, ResManager.loadKDString("单据“{0}”没有可取消的分录行，已取消或已关闭的行不能再取消。",
                    "BalanceInvCancelValidator_0", "scmc-im-opplugin", entity.getBillNo()));
            }
        }
    }
}
