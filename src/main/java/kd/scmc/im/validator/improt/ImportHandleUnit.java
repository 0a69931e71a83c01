/*
 * Factory that runs the import handling for a list of bills and returns the handler holding its
 * messages.
 */
package kd.scmc.im.validator.improt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入处理单元
 */
public class ImportHandleUnit {

    /**
     * 处理导入及界面录入的单据，返回带提示的处理结果
     */
    public static BillTplImportHandle getImportHandle(List<DynamicObject> bills) {
        return new BillTplImportHandle(bills);
    }
}
