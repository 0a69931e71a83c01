/*
 * Prepares bills for saving by copying each billentry row's material masterid into its
 * materialmasterid field, collecting a message for every row without a material. All work runs in
 * the constructor, which is package-private, so callers obtain it through ImportHandleUnit and
 * then read getErrorMsg.
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 单据模板的导入处理：导入及界面录入的单据保存前，按物料设置分录的物料主键，并收集提示
 */
public class BillTplImportHandle {

    private final List<String> errorMsg = new ArrayList<>();

    BillTplImportHandle(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject material = rows.get(i).getDynamicObject("material");
                if (material == null) {
                    errorMsg.add(ResManager.loadKDString("单据“{0}”第{1}行的物料为空，无法关联物料主键。", "BillTplImportHandle_0",
                        "scmc-im-opplugin", bill.getString("billno"), i + 1));
                } else {
                    // Writes into the given bill objects themselves, so callers see the change on
                    // the bills they passed in.
                    rows.get(i).set("materialmasterid", material.getLong("masterid"));
                }
            }
        }
    }

    public List<String> getErrorMsg() {
        // Returns the held list itself, so changes by the caller show through later calls.
        return errorMsg;
    }
}
