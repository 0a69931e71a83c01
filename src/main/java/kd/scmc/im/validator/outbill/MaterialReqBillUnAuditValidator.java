/*
 * Rejects un-audit of a material requisition bill when any row in billentry has rowstatus "D"
 * (case-insensitive). One message per bill lists all such row numbers.
 */
package kd.scmc.im.validator.outbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 领料单反审核校验：已关闭的分录行不能反审核
 */
public class MaterialReqBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Try-with-resources closes the trace span even if a row check throws.
        try (TraceSpan span =
            Tracer.create("MaterialReqBillUnAuditValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                checkRowStatusIsClose(dataEntity);
            }
        }
    }

    private void checkRowStatusIsClose(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        if (bill == null) {
            return;
        }
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        // A bill with no rows passes without any message.
        if (billEntry == null || billEntry.isEmpty()) {
            return;
        }
        boolean isExistsClose = false;
        StringBuilder builder = new StringBuilder();
        // i runs from 1 so the message shows human row numbers, while get uses i - 1 for the
        // zero-based index.
        for (int i = 1; i <= billEntry.size(); i++) {
            DynamicObject entry = billEntry.get(i - 1);
            String rowstatus = entry.getString("rowstatus");
            if ("D".equalsIgnoreCase(rowstatus)) {
                isExistsClose = true;
                builder.append(i + "、");
            }
        }
        if (isExistsClose) {
            // Drops the trailing single-character separator. For example, closed rows 2 and 5
            // build "2、5、", which becomes "2、5".
            String failRow = builder.substring(0, builder.length() - 1);
            this.addErrorMessage(dataEntity, ResManager
                .loadKDString("物料明细第{0}行已关闭，不能反审核。", "MaterialReqBillUnAuditValidator_0", "scmc-im-opplugin", new Object[] {failRow}));
        }
    }
}
