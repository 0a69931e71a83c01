/*
 * Stand-in for the host platform's push (BOTP, kd.bos): one target bill per source bill, whose
 * header copies the source header's fields and whose entry rows copy the selected source rows'
 * fields (not ids, numbers, status or audit fields). Each target row is linked to its source row
 * by srcbillentity, srcbillid and srcbillentryid.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertServiceHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "seq", "billno", "billstatus", "auditor", "auditdate");

    /**
     * Fields here are matched by name alone, while the platform's push maps source fields to
     * target fields through the conversion rule configured for the two forms, so a target field
     * whose name differs from its source field is left unset in this stub.
     */
    public static ConvertOperationResult push(PushArgs args) {
        Map<Object, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        args.getSelectedRows().forEach(row -> rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>()).add(row));
        List<DynamicObject> targets = new ArrayList<>();
        ConvertOperationResult result = new ConvertOperationResult(targets);
        for (Map.Entry<Object, List<ListSelectedRow>> bill : rowsByBill.entrySet()) {
            DynamicObject source = Store.load(args.getSourceEntityNumber(), bill.getKey());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(String.valueOf(bill.getKey()), "source bill not found"));
                continue;
            }
            DynamicObject target = new DynamicObject(Store.type(args.getTargetEntityNumber()));
            copy(source, target);
            for (ListSelectedRow selected : bill.getValue()) {
                String entryKey = selected.getEntryEntityKey();
                DynamicProperty entry = target.getDataEntityType().addProperty(entryKey);
                if (entry.getItemType() == null) {
                    entry.setItemType(new EntryType(entryKey));
                }
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entryKey);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(entryKey)) {
                    if (Store.pk(sourceRow.getPkValue()).equals(Store.pk(selected.getEntryPrimaryKeyValue()))) {
                        DynamicObject targetRow = new DynamicObject(entry.getItemType());
                        copy(sourceRow, targetRow);
                        targetRow.set("seq", (long) targetRows.size() + 1);
                        targetRow.set("srcbillentity", args.getSourceEntityNumber());
                        targetRow.set("srcbillid", source.getPkValue());
                        targetRow.set("srcbillentryid", sourceRow.getPkValue());
                        targetRows.add(targetRow);
                    }
                }
            }
            targets.add(target);
        }
        return result;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        from.getValues().forEach((name, value) -> {
            if (!NOT_COPIED.contains(name) && !(value instanceof DynamicObjectCollection)) {
                to.set(name, value);
            }
        });
    }
}
