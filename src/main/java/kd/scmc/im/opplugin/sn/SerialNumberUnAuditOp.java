/*
 * Loads the fields the unaudit operation needs on each bill: core selectors from InvBillConst, the
 * 1-suffixed sub-entry fields, the audit date, and the seq fields of billentry and its nested
 * afterentity rows.
 */
package kd.scmc.im.opplugin.sn;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scmc.im.consts.InvBillConst;

public class SerialNumberUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 核心字段
        InvBillConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
        // 子单据体字段
        getSubEntryList().forEach(field -> e.getFieldKeys().add(field));
        // 日期
        e.getFieldKeys().add("auditdate");
        // 单据体序列
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.afterentity.seq");

    }

    /**
     * 子单据体字段，字段名后加1标识
     */
    public static List<String> getSubEntryList() {
        List<String> selectors = Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "material",
                "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate", "project", "baseunit"
                , "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment");
        // The list from Arrays.asList is fixed-size but writable, so set replaces each name in its
        // own slot; for example, material becomes material1.
        selectors.forEach(field -> {
            selectors.set(selectors.indexOf(field), field + 1);
        });
        return selectors;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only delegates to the base class; no extra work is done after the transaction.
        super.afterExecuteOperationTransaction(e);
    }
}
