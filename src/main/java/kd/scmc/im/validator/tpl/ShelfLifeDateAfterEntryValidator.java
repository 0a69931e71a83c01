/*
 * Checks, for each bill, every sub-entry row under each "billentry" row against its material's
 * "enableshelflifemgr" flag. When the flag is set, both production and expiry dates must be
 * filled; when it is not, neither may be. Sub-entries with no material are skipped. Missing dates
 * are gathered per parent row into one error that lists the sub-entry seq numbers, while each
 * filled-in date on an unmanaged material gets its own error. One counter spans all bills, and
 * validation stops after the 1000th error.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class ShelfLifeDateAfterEntryValidator extends AbstractValidator {
    public void validate() {
        int count = 0;
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            // 获取分录集合
            DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject row : col) {
                DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                // Collects the seqs of sub-entries under this row only that lack a date; insertion
                // order is kept and a repeated seq is listed once, so seqs 2 and 5 print as "[2,
                // 5]" through the set's toString.
                Set<Integer> missingDateSeqs = new LinkedHashSet<>();
                // The display names of the entry and sub-entry types fill the first and third
                // message placeholders.
                String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                String afterEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();
                for (DynamicObject afterEntry : afterEntries) {
                    Date produceDate = afterEntry.getDate("producedate1");
                    Date expiryDate = afterEntry.getDate("expirydate1");
                    DynamicObject materialInvInfo = afterEntry.getDynamicObject("material1");
                    //当物料为空时，不在此校验项里校验此部分逻辑
                    if (materialInvInfo == null) {
                        continue;
                    }
                    if (materialInvInfo.getBoolean("enableshelflifemgr")) {
                        // 已开启保质期管理，生产日期和到期日期不能为空
                        if (produceDate == null || expiryDate == null) {
                            missingDateSeqs.add(afterEntry.getInt("seq"));
                        }
                    } else {
                        // 未开启保质期管理，生产日期和到期日期不能有值
                        if (produceDate != null || expiryDate != null) {
                            String msg = ResManager.loadKDString(
                                    "%1$s第%2$s行对应的%3$s第%4$s行物料未开启保质期管理，生产日期和到期日期不可填写。",
                                    "ShelfLifeDateAfterEntryValidator_3",
                                    "scmc-im-opplugin",
                                    new Object[0]);
                            // Reported at once, one error per offending sub-entry, naming the
                            // parent row seq and the sub-entry seq.
                            this.addMessage(entity,
                                    String.format(msg, entryName, row.getInt("seq"), afterEntryName,
                                            afterEntry.getInt("seq")),
                                    ErrorLevel.Error);
                            ++count;
                            // count is shared across all bills, so the 1000th error anywhere adds
                            // the overflow notice to the current bill and ends validate, and later
                            // rows and bills are not checked.
                            if (count >= 1000) {
                                this.addMessage(entity, ResManager.loadKDString(
                                        "失败信息过多，无法展示，建议先处理现在的失败原因。",
                                        "ShelfLifeDateAfterEntryValidator_2",
                                        "scmc-im-opplugin",
                                        new Object[0]));
                                return;
                            }
                        }
                    }
                }
                // One error per parent row, however many of its sub-entries lack dates, and it
                // counts once toward the 1000 limit.
                if (missingDateSeqs.size() != 0) {
                    String msg = ResManager.loadKDString(
                            "%1$s第%2$s行分录中，%3$s物料第%4$s行已开启保质期管理，生产日期和到期日期不允许为空。",
                            "ShelfLifeDateAfterEntryValidator_4",
                            "scmc-im-opplugin",
                            new Object[0]);

                    this.addMessage(entity,
                            String.format(msg, entryName, row.getInt("seq"), afterEntryName, missingDateSeqs),
                            ErrorLevel.Error);
                    ++count;
                    if (count >= 1000) {
                        this.addMessage(entity, ResManager.loadKDString(
                                "失败信息过多，无法展示，建议先处理现在的失败原因。",
                                "ShelfLifeDateAfterEntryValidator_2",
                                "scmc-im-opplugin",
                                new Object[0]));
                        return;
                    }
                }

            }

        }
    }
}
