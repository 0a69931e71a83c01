/*
 * Unaudit operation plugin for the bill. Validation adds template validators under the "unaudit"
 * key. Inside the transaction it collects the ids of all bills in the batch and passes them, with
 * the entity name, to BalanceHelper.unAuditBalanceUpdate, which reverses the on-hand inventory
 * balance. After the transaction it fires the events configured for the operation type and form.
 */
package kd.scmc.im.opplugin.assembbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.helper.acct.BalanceHelper;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * <p>组装拆卸单反审核操作插件-AssembBillUnAuditOp</p>
 */
public class AssembBillUnAuditOp  extends AbstractAssembBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        
        BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "unaudit", this.billEntityType.getName());
        tplValidator.validate();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] invBills = e.getDataEntities();
        
        // A null or empty batch fails with a bill-not-exists error, so the balance update never
        // receives an empty id list.
        if(invBills == null || invBills.length==0){
            throw new KDBizException( InvBaseErrorCode.getBILL_NOT_EXISTS());
        }
        
        String formId = billEntityType.getName();
        // Ids are collected in batch order, and the list is pre-sized to the batch length.
        List<Long> pks = new ArrayList<Long>(invBills.length);
        for (int i = 0;  i < invBills.length; i++) {
            pks.add(invBills[i].getLong("id"));
        }
        
        // 更新即时库存
        BalanceHelper.unAuditBalanceUpdate(formId, pks);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The operation type read from the metadata and the entity name together select which
        // configured events fire.
        String operate = (String) operateMeta.get("type");
        String formId = billEntityType.getName();
        
        // 触发事件相关
        TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
        triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, getOption());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
