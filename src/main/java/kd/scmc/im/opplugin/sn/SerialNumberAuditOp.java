/*
 * Lists the fields the audit operation loads for each bill: the core selectors from InvBillConst,
 * the sub-entry fields from getSubEntryList, the audit date and both entry seq fields. The
 * after-transaction hook only fetches the data entities.
 */
package kd.scmc.im.opplugin.sn;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scmc.im.consts.InvBillConst;

public class SerialNumberAuditOp extends AbstractOperationServicePlugIn {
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
        // afterentity.seq is the row sequence of the afterentity rows nested under billentry.
        e.getFieldKeys().add("billentry.afterentity.seq");

    }

    /**
     * 子单据体字段，字段名后加1标识
     */
    public static List<String> getSubEntryList() {
        List<String> selectors = Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "material",
                "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate", "project", "baseunit"
                , "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment");
        selectors.forEach(field -> {
            // Arrays.asList gives a fixed-size list that still allows set, so each name is
            // replaced in place; for example, owner becomes owner1. indexOf finds the right slot
            // because no two names are equal.
            selectors.set(selectors.indexOf(field), field + 1);
        });
        return selectors;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        e.getDataEntities();
    }
}
