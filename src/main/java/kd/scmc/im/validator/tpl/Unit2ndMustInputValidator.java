/*
 * Requires each "billentry" row whose material's master record has an "auxptyunit" to carry a
 * secondary unit and a non-zero secondary quantity. Rows with no material or master record are
 * skipped. Each failing row gets one error naming the entry, its 1-based position and the material
 * name, and errors are not capped.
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
 * 描述：物料已启用辅助单位时，辅助单位和辅助数量不允许为空
 **/
public class Unit2ndMustInputValidator extends AbstractValidator {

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
    // A bill without entry rows passes.
    if (col == null || col.size() == 0) {
      return;
    }
    String entryDisplayName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
    for (int i = 0; i < col.size(); i++) {
      DynamicObject row = col.get(i);
      DynamicObject materialInvInfo = row.getDynamicObject("material");
      //当物料为空时，不在此校验项里校验此部分逻辑
      if (materialInvInfo == null) {
        continue;
      }
      DynamicObject material = materialInvInfo.getDynamicObject("masterid");
      if (material==null){
        continue;
      }
      DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
      boolean isUseUnit2nd = auxptyUnit != null;
      if (isUseUnit2nd) {
        // 已启用辅助单位，辅助单位和辅助数量不能为空
        DynamicObject entryUnit2nd = row.getDynamicObject("unit2nd");
        BigDecimal qtyUnit2nd = row.getBigDecimal("qtyunit2nd");
        // A zero quantity counts as missing, so a row with the unit set and quantity 0 fails just
        // like one with no unit.
        if (entryUnit2nd==null || qtyUnit2nd == null || qtyUnit2nd.compareTo(BigDecimal.ZERO) == 0) {
          String materialName = material.getString("name");
          // loadKDString fills {0} to {2} from the argument array; the row number is i + 1, not
          // the seq field.
          String msg = ResManager.loadKDString("{0}第{1}行的物料“{2}”已启用辅助单位，辅助单位和辅助数量不允许为空。",
              "Unit2ndMustInputValidator_1", "scmc-im-opplugin",
              new Object[]{entryDisplayName, (i + 1), materialName});
          this.addMessage(entity, msg, ErrorLevel.Error);
        }
      }
    }
  }
}
