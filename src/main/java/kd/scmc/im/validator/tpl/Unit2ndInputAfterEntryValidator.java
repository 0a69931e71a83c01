/*
 * For each sub-entry row under every "billentry" row, requires a secondary unit and a non-zero
 * secondary quantity whenever the material's master record has an "auxptyunit". Sub-entries with
 * an empty material or master record are skipped, as are those whose master has no such unit. Each
 * failing sub-entry yields one error, and the number of errors is not capped.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 描述：子分录物料已启用辅助单位时，辅助单位和辅助数量不允许为空
 **/
public class Unit2ndInputAfterEntryValidator extends AbstractValidator {

  @Override
  public void validate() {
    for (ExtendedDataEntity entity : this.dataEntities) {
      // Each bill is checked on its own, and no state is carried between calls.
      checkUnit2nd(entity);
    }
  }


  private void checkUnit2nd(final ExtendedDataEntity entity) {
    DynamicObject billEntity = entity.getDataEntity();
    // 获取分录集合
    DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
    // A bill with no entry rows has nothing to check.
    if (col == null || col.isEmpty()) {
      return;
    }
    String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
    for (int i = 0; i < col.size(); i++) {
      DynamicObject row = col.get(i);
      DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
      String subEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();
      int size = afterEntries.size();
      for (int j = 0; j < size; j++) {
        DynamicObject afterEntry = afterEntries.get(j);
        DynamicObject materialInvInfo = afterEntry.getDynamicObject("material1");
        //当物料为空时，不在此校验项里校验此部分逻辑
        if (materialInvInfo == null) {
          continue;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material==null){
          continue;
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        if (auxptyUnit == null) {
          // 未启用辅助单位，跳过后面校验
          continue;
        }
        DynamicObject entryUnit2nd = afterEntry.getDynamicObject("unit2nd1");
        BigDecimal qtyUnit2nd = afterEntry.getBigDecimal("qtyunit2nd1");
        // A quantity of zero is treated like an empty one, so a row with the unit set and quantity
        // 0 still fails.
        if (entryUnit2nd == null || qtyUnit2nd == null || qtyUnit2nd.compareTo(BigDecimal.ZERO) == 0) {
          String materialName = material.getString("name");
          // Row numbers are the 1-based positions i + 1 and j + 1 in the collections, not the seq
          // fields; the array is handed to loadKDString for placeholders {0} to {4}.
          String msg = ResManager.loadKDString(
              "{0}第{1}行的{2}第{3}行的物料“{4}”已启用辅助单位，辅助单位和辅助数量不允许为空。",
              "Unit2ndInputAfterEntryValidator_3", "scmc-im-opplugin",
              new Object[]{entryName, (i + 1), subEntryName, (j + 1), materialName});
          this.addMessage(entity, msg, ErrorLevel.Error);
        }
      }
    }
  }
}
