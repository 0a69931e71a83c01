/*
 * On submit, registers the bill-template, start-date and service-attribute validators, stamps each
 * bill with the current user and time, and fills every entry row's four remaining transfer
 * quantities from baseqty and auditqty. In the hook before the transaction, every row's status is
 * set to "B". Both data hooks work on the same entities from the event arguments, so the header
 * stamps, quantities and status are all written on those objects. onPreparePropertys loads the
 * header, entry, warehouse, organisation and quantity fields that these steps and the validators
 * use.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.Date;
import java.util.List;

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
 * 功能描述：调拨申请单提交操作插件
 */
public class TransApplySubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 功能描述：获取操作插件要处理的字段Key数组
     * 参数：e：准备参数事件对象
     * 返回值：void
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys cover the fields the validators check (organisations, warehouses, seq, lot and
        // units) as well as those written in beginOperationTransaction.
        List<String> keys = e.getFieldKeys();
        keys.add("inwarehouse");
        keys.add("biztime");
        keys.add("transtype");
        keys.add("lastupdateuser");
        keys.add("lastupdatetime");
        keys.add("warehouse");
        keys.add("inwarehouse");
        keys.add("location");
        keys.add("inorg");
        keys.add("outorg");
        keys.add("auxpty");
        keys.add("billentry.seq");
        keys.add("material");
        keys.add("unit2nd");
        keys.add("qtyunit2nd");
        keys.add("rowbillstatus");
        keys.add("remaintransoutbaseqty");
        keys.add("remaintransoutqty");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("remtrsinbaseqty");
        keys.add("remtrsinqty");
        keys.add("lotnumber");
        keys.add("auditqty");
        keys.add("auditqty");
        keys.add("ecostcenter");
        keys.add("linetype");
    }

    /**
     * 功能描述：增加校验器
     * 参数：e：增加校验器事件参数
     * 返回值：void
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 单据类型校验
        BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e, "submit", billEntityType.getName());
        // 校验
        tplValidator.validate();
        // 启用日期校验
        StartDateValidator startDateValidator = new StartDateValidator("inorg", "inwarehouse", "outorg", "warehouse",
                true);
        e.getValidators().add(startDateValidator);
        // 服务属性校验
        e.addValidator(new ServiceAttributeValidator());
    }

    /**
     * 功能描述：操作事务开始之前
     * 参数：e:事务开启事件对象
     * 返回值：void
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Each bill gets the same user and time stamps before its rows are processed.
        for (DynamicObject bill : entities) {
            // 最后更新人
            bill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
            // 最后更新时间
            bill.set("lastupdatetime", new Date());
            // 单据体
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            // 遍历行
            for (DynamicObject row : dt) {
                // 剩余转出基本数量
                row.set("remaintransoutbaseqty", row.getBigDecimal("baseqty"));
                // 剩余转出数量
                row.set("remaintransoutqty", row.getBigDecimal("auditqty"));
                // 剩余转入基本数量
                row.set("remtrsinbaseqty", row.getBigDecimal("baseqty"));
                // 剩余转入数量
                row.set("remtrsinqty", row.getBigDecimal("auditqty"));
            }
        }
    }

    /**
     * 功能描述：操作事务开始之前
     * 参数：e:事务开启事件对象
     * 返回值：void
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Every entry row is marked "B" whatever its earlier status, so a bill is submitted with
        // all rows at one status.
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObjectCollection collection = data.getDynamicObjectCollection("billentry");
            collection.forEach(v -> v.set("rowbillstatus", "B"));
        }
    }

    /**
     * 功能描述：事务结束之后
     * 参数：e:操作事务参数事件参数
     * 返回值：void
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

}
