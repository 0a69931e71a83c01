/*
 * For every billentry row and each of its afterentity rows, requires lotnumber1 to be filled
 * exactly when the sub-row's material1 has enablelot set. Lot numbers are normalized first, so
 * input made only of whitespace counts as empty. A valid lot number is written back in trimmed
 * form, which means validation also changes the data. Missing lot numbers are collected per parent
 * row into one message listing their seq values. Each sub-row that has an unwanted lot number gets
 * its own error.
 */
package kd.scmc.im.validator.tpl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 关于是否开启批号 验证 子物料分录
 */
public class LotNumSaveAfterEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject row : col) {
                DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
                // LinkedHashSet keeps seqs in the order met and drops duplicates; it prints
                // through its toString, e.g. sub-rows 2 and 5 give "[2, 5]".
                Set<Integer> missingLotSeqs = new LinkedHashSet<>();
                String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                String afterEntryName = afterEntrys.getDynamicObjectType().getDisplayName().getLocaleValue();
                for (DynamicObject afterEntry : afterEntrys) {
                    String lotNum = afterEntry.getString("lotnumber1");
                    // The flag is read through the material1 reference path rather than by loading
                    // the material separately.
                    if (afterEntry.getBoolean("material1.enablelot")) {
                        // 是否开启批号 为True
                        // 全角空格替换为半角后去除首尾空白
                        lotNum = lotNum.replaceAll("\u3000", " ").trim();
                        if (StringUtils.isEmpty(lotNum)) {
                            missingLotSeqs.add(afterEntry.getInt("seq"));
                        } else {
                            // The trimmed value replaces the entered one, so the saved lot number
                            // has no surrounding blanks.
                            afterEntry.set("lotnumber1", lotNum);
                        }
                    } else {
                        lotNum = lotNum.replaceAll("\u3000", " ").trim();
                        if (!StringUtils.isEmpty(lotNum)) {
                            String msg = ResManager.loadKDString("“%1$s”第%2$s行的“%3$s”第%4$s行物料未开启批号管理，批号不应有值。", "LotNumSaveAfterEntryValidator_4", "scmc-im-opplugin");
                            // Rows are identified by their seq fields, not by loop position.
                            this.addMessage(entity, String.format(msg, entryName, row.getInt("seq"), afterEntryName, afterEntry.getInt("seq")), ErrorLevel.Error);
                        }
                    }
                }
                // One message per parent row, however many of its sub-rows lack a lot number.
                if (missingLotSeqs.size() != 0) {
                    String msg = ResManager.loadKDString("“%1$s”第%2$s行的“%3$s”第%4$s行物料已开启批号管理，请填写批号。", "LotNumSaveAfterEntryValidator_3", "scmc-im-opplugin");
                    this.addMessage(entity, String.format(msg, entryName, row.getInt("seq"), afterEntryName, missingLotSeqs), ErrorLevel.Error);
                }
            }
        }
    }
}
