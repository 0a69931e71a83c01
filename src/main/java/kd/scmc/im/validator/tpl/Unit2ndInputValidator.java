/*
 * Flags "billentry" rows whose material's master record has no "auxptyunit" but that still carry a
 * secondary unit or a non-zero secondary quantity. Rows with no material or master record are
 * skipped, as are rows whose master does have that unit. Each offending row gets one error, built
 * by joining localized fragments around its 1-based position, and no error limit applies.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 辅助单位校验器
 * 物料未启用辅助单位时，辅助单位和辅助数量不允许有值
 */
public class Unit2ndInputValidator extends AbstractValidator {

  @Override
  public void validate() {
    for (ExtendedDataEntity entity : this.dataEntities) {
      checkUnit2nd(entity);
    }
  }


  private void checkUnit2nd(final ExtendedDataEntity entity) {
    DynamicObject billEntity = entity.getDataEntity();
    // 获取分录集合
    DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
    // An absent or empty entry collection leaves nothing to check.
    if (col == null || col.size() == 0) {
      return;
    }
    for (int i = 0; i < col.size(); i++) {
      DynamicObject row = col.get(i);
      DynamicObject materialInvInfo = row.getDynamicObject("material");
      //当物料为空时，不在此校验项里校验此部分逻辑
      if (materialInvInfo == null) {
        continue;
      }
      DynamicObject material = materialInvInfo.getDynamicObject("masterid");
      if (material == null) {
        continue;
      }
      DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
      // Only materials without a secondary unit are checked here; Unit2ndMustInputValidator covers
      // materials that have one.
      if (auxptyUnit != null) {
        // 已启用辅助单位，跳过后面校验
        continue;
      }
      DynamicObject entryUnit2nd = row.getDynamicObject("unit2nd");
      BigDecimal qtyUnit2nd = row.getBigDecimal("qtyunit2nd");
      // A quantity of exactly zero counts as empty, so a row with no unit and quantity 0 passes,
      // while quantity 2 or any unit that is set fails.
      if (entryUnit2nd != null || (qtyUnit2nd != null && qtyUnit2nd.compareTo(BigDecimal.ZERO)!=0)) {
        // The two branches differ only in that the message starts with the entry display name when
        // the row type has an "afterentity" field.
        boolean containAfterEntity = MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity");
        if (containAfterEntity) {
          String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();

          // The message joins, through IMStringUtils.append, the fragment before the number, i + 1
          // (3 for the third row), and the fragment after it.
          this.addMessage(entity,
              IMStringUtils.append(entryName,
                  ResManager.loadKDString("第",
                  "Unit2ndInputValidator_0",
                  "scmc-im-opplugin",
                  new Object[0]), (i + 1), ResManager.loadKDString("行物料未启用辅助单位，辅助单位和辅助数量不允许有值。",
                  "Unit2ndInputValidator_1",
                  "scmc-im-opplugin",
                  new Object[0])),
              ErrorLevel.Error);
        } else {
          this.addMessage(entity,
              IMStringUtils.append(ResManager.loadKDString("第",
                  "Unit2ndInputValidator_0",
                  "scmc-im-opplugin",
                  new Object[0]), (i + 1), ResManager.loadKDString("行物料未启用辅助单位，辅助单位和辅助数量不允许有值。",
                  "Unit2ndInputValidator_1",
                  "scmc-im-opplugin",
                  new Object[0])),
              ErrorLevel.Error);
        }
      }
    }

  }
}
