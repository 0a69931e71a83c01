/*
 * Checks each "billentry" row's production and expiry dates against its material's
 * "enableshelflifemgr" flag. A managed material needs both dates, an unmanaged one may have
 * neither, and rows with no material are skipped. Each offending row gets one error, worded
 * differently when the row type also has an "afterentity" field. Errors are counted across all
 * bills in one pass, and the whole check ends after the 1000th.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * 保质期校验器
 * 保质期管理的时候 生产日期和到期日期 必录
 * 未开启保质期管理，不允许录入生产日期和到期日期
 */
public class ShelfLifeDateValidator extends AbstractValidator {

  @Override
  public void validate() {
    // try-with-resources closes the trace span on every exit, including the early returns at the
    // error limit.
    try (TraceSpan traceSpan = Tracer.create("ShelfLifeDateValidator", "validate")) {
      int count = 0;
      for (ExtendedDataEntity entity : this.dataEntities) {
        DynamicObject billEntity = entity.getDataEntity();
        // 获取分录集合
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject row : col) {
          Date produceDate = row.getDate("producedate");
          Date expiryDate = row.getDate("expirydate");
          DynamicObject materialInvInfo = row.getDynamicObject("material");
          //当物料为空时，不在此校验项里校验此部分逻辑
          if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
            // 已开启保质期管理，生产日期和到期日期不能为空
            if (produceDate == null || expiryDate == null) {
              // A row missing either date fails, for example one with a production date but no
              // expiry date; the row's seq fills %s.
              String msg = ResManager.loadKDString("第%s行物料已开启保质期管理，生产日期和到期日期不允许为空。"
                  , "ShelfLifeDateValidator_0"
                  , "scmc-im-opplugin"
                  , new Object[0]);
              this.addMessage(entity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
              ++count;
              if (count >= 1000) {
                this.addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。"
                    , "ShelfLifeDateValidator_3"
                    , "scmc-im-opplugin"
                    , new Object[0]));
                return;
              }
            }
          } else if(materialInvInfo != null && !materialInvInfo.getBoolean("enableshelflifemgr")){
            // 未开启保质期管理，生产日期和到期日期不能有值
            if (produceDate != null || expiryDate != null) {
              // If the row type has an "afterentity" field, the message names the entry display
              // name as well as the seq; otherwise it gives only the seq.
              boolean containAfterEntity = MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity");
              if (containAfterEntity) {
                String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                String msg = ResManager.loadKDString("%1$s第%2$s行物料未开启保质期管理，生产日期和到期日期不允许有值。",
                    "ShelfLifeDateValidator_4",
                    "scmc-im-opplugin",
                    new Object[0]);
                this.addMessage(entity,
                    String.format(msg, entryName, row.getInt("seq")), ErrorLevel.Error);
              } else {
                String msg = ResManager.loadKDString("第%s行物料未开启保质期管理，“生产日期”和“到期日期”不允许有值。",
                    "ShelfLifeDateValidator_1",
                    "scmc-im-opplugin",
                    new Object[0]);
                this.addMessage(entity,
                    String.format(msg, row.getInt("seq")), ErrorLevel.Error);
              }

              // Either message variant counts once toward the limit shared by all bills; at 1000
              // the overflow notice is added and validate returns.
              ++count;
              if (count >= 1000) {
                this.addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。"
                    , "ShelfLifeDateValidator_3"
                    , "scmc-im-opplugin"
                    , new Object[0]));
                return;
              }
            }

          }
        }
      }

    }
  }
}
