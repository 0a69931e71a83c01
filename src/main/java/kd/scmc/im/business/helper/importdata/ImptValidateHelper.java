/*
 * Import check on one entry row. It rejects a row whose production date is after its expiry date
 * when the material is under shelf-life management. The returned message has the row's seq filled
 * in.
 */
package kd.scmc.im.business.helper.importdata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.im.business.pojo.ValidateResult;

/**
 * 导入校验帮助类
 */
public class ImptValidateHelper {

    /**
     * 启用保质期管理的物料，生产日期不能晚于到期日期
     */
    public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        Date produceDate = entry.getDate("producedate");
        Date expiryDate = entry.getDate("expirydate");
        // An empty message means the row passes. A missing material or date passes, and equal
        // dates pass because after is strict.
        if (material == null || !material.getBoolean("enableshelflifemgr") || produceDate == null || expiryDate == null
                || !produceDate.after(expiryDate)) {
            return new ValidateResult("");
        }
        return new ValidateResult(String.format(ResManager.loadKDString("第%s行生产日期不能晚于到期日期。", "ImptValidateHelper_0",
                "scmc-im-business", new Object[0]), entry.getInt("seq")));
    }
}
