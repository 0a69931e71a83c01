/*
 * Compares, for each billentry row whose material has serial numbers enabled, the count of serial
 * numbers stored for that row with its base quantity. Counts come from one query per bill on the
 * sbs_billsnrelation table, limited to this entity key, bill id and the billentry entry key, and
 * grouped by entry id. Each mismatching row adds its own error with its 1-based row number, the
 * count and the quantity.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;

/**
 * 序列号校验：启用序列号的物料，分录录入的序列号个数须等于基本数量
 */
public class SerialNumberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 单据序列号关系表：分录ID -> 序列号个数
            QFilter filter = new QFilter("billtype", "=", this.entityKey).and("billid", "=", bill.getPkValue())
                .and("entrykey", "=", "billentry");
            Map<Long, Integer> snCounts = new HashMap<>(16);
            // The query returns one record per serial number, so counting records per entryid
            // gives the row's total.
            for (DynamicObject sn : QueryServiceHelper.query("sbs_billsnrelation", "entryid, entryentity.snnumber snnumber",
                filter.toArray())) {
                // Blank serial numbers are not counted.
                if (StringUtils.isNotBlank(sn.getString("snnumber"))) {
                    snCounts.merge(sn.getLong("entryid"), 1, Integer::sum);
                }
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Materials without serial numbers enabled are skipped whatever their quantity.
                if (!SerialNumberHelper.isEnableSerial(row.getDynamicObject("material"))) {
                    continue;
                }
                // A row with no stored serial numbers counts as zero.
                int snCount = snCounts.getOrDefault(row.getLong("id"), 0);
                BigDecimal baseQty = row.getBigDecimal("baseqty");
                // compareTo ignores scale, so 2 serials match a base quantity of 2.000; with 3.000
                // and 2 serials the message shows 2 and 3.
                if (BigDecimal.valueOf(snCount).compareTo(baseQty) != 0) {
                    this.addErrorMessage(entity, ResManager.loadKDString("物料明细第{0}行的序列号个数{1}与基本数量{2}不一致。",
                        "SerialNumberSaveValidator_0", "scmc-im-opplugin", i + 1, snCount, baseQty.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
