/*
 * Handles submitting a material requisition bill. It loads the fields it needs and registers the
 * apply-bill template validator for "submit", a start-date validator on bizorg and warehouse, and
 * a service-attribute validator. The before-execute hook marks every row "B". The transaction step
 * stamps the last-update user and time on each bill, zeroes the outbound tallies and sets the
 * remaining quantities from the audited and base quantities.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.validator.general.ServiceAttributeValidator;
import kd.scmc.im.validator.general.StartDateValidator;
import kd.scmc.im.validator.plugin.ApplyBillValidatorPlugin;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * @description 领料申请单--提交操作插件
 */
public class MaterialReqBillSubmitOp extends AbstractOperationServicePlugIn
{
    /**
     * 获取需要加载的字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("unit2nd");
        e.getFieldKeys().add("qtyunit2nd");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("auditqty");// 审核数量
        e.getFieldKeys().add("outbaseqty");// 出库基本数量
        e.getFieldKeys().add("outqty");// 销售单位出库数量
        e.getFieldKeys().add("remainoutbaseqty");// 未出库数量
        e.getFieldKeys().add("remainoutqty");// 销售单位未出库数量
        e.getFieldKeys().add("ecostcenter");
        e.getFieldKeys().add("rowstatus");//行状态
        e.getFieldKeys().add("lotnumber");//批号
        e.getFieldKeys().add("biztime");//业务时间
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("linetype");
    }


    /**
     * 注册校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        //系列单据校验处理
        BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e, "submit", this.billEntityType.getName());
        // validate() runs immediately during registration with the action name "submit", while the
        // two validators below are added to the event's list.
        tplValidator.validate();

        //基础数据启停用校验
        e.addValidator(new StartDateValidator("bizorg","warehouse",null, null,false));
        //提交-服务属性的校验
        e.addValidator(new ServiceAttributeValidator());
    }


    /**
     * 操作事务开始前处理
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
        //修改出库数量和未出库数量
        DynamicObject[] bills = e.getDataEntities();
        for( DynamicObject bill : bills)
        {

            //修改人 = 当前用户 , 修改时间 = 当前时间
            bill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
            // The user and time are stamped on each bill before its rows are touched, so bills
            // without rows still get them.
            bill.set("lastupdatetime", new Date());

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

            for( DynamicObject entry : entrys)
            {
                BigDecimal baseQty = entry.getBigDecimal("baseqty"); // 基本数量
                BigDecimal auditQty = entry.getBigDecimal("auditqty"); // 审核数量

                // Same reset as on audit: a row with baseqty 10 and auditqty 8 ends with
                // outbaseqty 0, outqty 0, remainoutqty 8 and remainoutbaseqty 10. Row status is
                // not changed in this step.
                entry.set("outbaseqty", BigDecimal.ZERO);
                entry.set("outqty", BigDecimal.ZERO);
                entry.set("remainoutqty",auditQty );// 未出库数量=审核数量
                entry.set("remainoutbaseqty",baseQty);// 未出库数量(基本单位)=基本数量

            }

        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        super.beforeExecuteOperationTransaction(e);
        //表体行状态置为B 处理中
        DynamicObject[] dataEntities = e.getDataEntities();

        // Every row is set to "B" whatever its current status; the audit step later replaces it
        // with "C".
        for (DynamicObject bill :dataEntities){
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry :billentrys){
                billentry.set("rowstatus","B");
            }
        }


    }

    /**
     * 操作事务结束后处理
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The after-transaction hook only delegates to the base class.
        super.afterExecuteOperationTransaction(e);
    }
}
