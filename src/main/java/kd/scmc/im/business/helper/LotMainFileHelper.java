/*
 * Checks the lot main file switch and fills lot references on bill entry rows and sub-entry rows.
 * It finds the lot whose material master and number match the row.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批号主档帮助类
 */
public class LotMainFileHelper {

    /**
     * 是否启用批号主档：供应链应用级参数 LOTMAINFILE
     */
    public static boolean isUseLotMainFile() {
        return SupplyChainParameterHelper.getEnableScmParam("LOTMAINFILE");
    }

    /**
     * 按物料和批号匹配批号主档（bd_lot），设置分录及子分录（字段名后加1）的批号主档
     */
    public static void matchBillLotId(DynamicObject[] bills, String operationKey) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                matchLotId(row, "");
                if (MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity")) {
                    // Sub-entry rows use field names with 1 appended, e.g. lotnumber1, material1
                    // and lot1.
                    row.getDynamicObjectCollection("afterentity").forEach(afterRow -> matchLotId(afterRow, "1"));
                }
            }
        }
    }

    private static void matchLotId(DynamicObject row, String suffix) {
        DynamicObject material = row.getDynamicObject("material" + suffix);
        String lotNumber = row.getString("lotnumber" + suffix);
        // Rows that have no material, a material that is not lot-managed, or a blank lot number
        // keep their current lot untouched.
        if (material == null || !material.getBoolean("enablelot") || !StringUtils.isNotBlank(lotNumber)) {
            return;
        }
        // Lots are matched on the material's masterid value, not on the row material's own id.
        QFilter filter = new QFilter("material", "=", material.getLong("masterid")).and("number", "=", lotNumber);
        // The row's lot field takes whatever the cached lookup returns for that material and
        // number.
        row.set("lot" + suffix, BusinessDataServiceHelper.loadSingleFromCache("bd_lot", filter.toArray()));
    }
}
