/*
 * Submit operation plugin for the bill. It first registers the validators: a warehouse/location
 * check for the warehouse/location pair and a separate one for the warehouse1/location1 pair, plus
 * template validators run under the "submit" key. Before the transaction it matches lot ids when
 * lot master files are enabled. Inside the transaction it stamps the last-update user and time on
 * every bill. After the transaction it fires the events configured for this operation type and
 * form.
 */
package kd.scmc.im.opplugin.assembbill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.adjustbill.AdjustLocationMustInputValidator;
import kd.scmc.im.validator.general.LocationMustInputValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * <p>组装拆卸单提交操作插件-AssembBillSubmitOp</p>
 */
public class AssembBillSubmitOp  extends AbstractAssembBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 验证仓库与仓位对应关系
        e.getValidators().add(new LocationMustInputValidator("warehouse", "location"));
        // The second field pair uses the adjust-bill variant of the location check rather than the
        // general one.
        e.getValidators().add(new AdjustLocationMustInputValidator("warehouse1", "location1"));
        
        BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "submit", this.billEntityType.getName());
        tplValidator.validate();
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
       // Lot matching is skipped entirely when the lot master file feature is off.
       if (LotMainFileHelper.isUseLotMainFile()) {
           LotMainFileHelper.matchBillLotId(e.getDataEntities(), "submit");
       }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        
        // 修改最近更新人、最近更新时间
        DynamicObject[] invBills = e.getDataEntities();
        for (DynamicObject invBill : invBills) {
            // Every bill in the batch gets the same current user id and its own fresh Date.
            invBill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
            invBill.set("lastupdatetime", new Date());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The operation type comes from the operation metadata, not a literal, so the same trigger
        // code serves any operation this plugin is bound to.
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
