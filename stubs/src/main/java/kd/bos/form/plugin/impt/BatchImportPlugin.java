/*
 * Stand-in for the host platform's import plug-in (kd.bos). The host hands each batch of sheet
 * rows to save; the base save turns the rows into objects of the form, resolving references by
 * number (or by the cell's "importprop", or by "id"), and saves them through the form's save
 * operation, so its plug-ins and validators run too. A row that fails is logged as failed.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import host.Import;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    private String formId;

    /** Stand-in: the form that the host imports into. */
    public void initialize(String formId) {
        this.formId = formId;
    }

    /** Stand-in: the host hands one batch of rows to the plug-in. */
    public ApiResult importBatch(List<ImportBillData> rowdatas, ImportLogger logger) {
        return save(rowdatas, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            try {
                bills.add(Import.toObject(formId, row.getData()));
                indexes.add(row.getStartIndex());
            } catch (IllegalArgumentException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
            }
        }
        if (bills.isEmpty()) {
            return ApiResult.fail("no rows to save");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", formId,
            bills.toArray(new DynamicObject[0]), OperateOption.create());
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            logger.log(indexes.get(info.getDataEntityIndex()), info.getMessage());
            if (info.getLevel() != ErrorLevel.Warning) {
                logger.fail();
            }
        }
        if (result.getMessage() != null) {
            indexes.forEach(index -> logger.log(index, result.getMessage()).fail());
        }
        return ApiResult.success(result.getSuccessPkIds());
    }
}
