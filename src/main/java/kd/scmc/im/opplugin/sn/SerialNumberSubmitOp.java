/*
 * Loads the same fields for submit as the audit, unaudit and unsubmit plugins: core selectors from
 * InvBillConst, sub-entry fields with a 1 suffix, the audit date and the entry seq fields. It also
 * adds the serial number save validator for every bill type except im_invcountbill.
 */
package kd.scmc.im.opplugin.sn;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.validator.tpl.SerialNumberSaveValidator;

public class SerialNumberSubmitOp extends AbstractOperationServicePlugIn {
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
        // Each name gets 1 appended in place, so qty becomes qty1. A new list is built on every
        // call, so one caller's result never carries into the next.
        selectors.forEach(field -> {
            selectors.set(selectors.indexOf(field), field + 1);
        });
        return selectors;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // billEntityType is the inherited entity type of the bill being operated on. Count bills
        // are the only type that skips the validator.
        if (!"im_invcountbill".equals(billEntityType.getName())) {
            e.addValidator(new SerialNumberSaveValidator());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
