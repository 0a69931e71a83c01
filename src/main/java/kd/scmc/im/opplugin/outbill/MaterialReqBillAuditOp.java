/*
 * Handles auditing a material requisition bill. It loads the row quantity and status fields, then
 * in the transaction resets each row's outbound tallies to zero. It sets the remaining quantities
 * from the audited and base quantities and marks the row status "C".
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 领料申请单--审核操作插件
 */
public class MaterialReqBillAuditOp extends AbstractOperationServicePlugIn
{
    /**
     * 获取需要加载的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // The added keys cover every field the transaction step reads or writes on the rows.
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("warehouse");
        keys.add("location");
        keys.add("material");
        keys.add("unit2nd");
        keys.add("qtyunit2nd");
        keys.add("billentry");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");// 审核数量
        keys.add("outbaseqty");// 出库基本数量
        keys.add("outqty");// 销售单位出库数量
        keys.add("remainoutbaseqty");// 未出库数量
        keys.add("remainoutqty");// 销售单位未出库数量
        keys.add("rowstatus");// 行状态
    }


    /**
     * 操作事务开始前处理
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 逻辑：修改出、入库数量和未出、入库数量
        DynamicObject[] bills = e.getDataEntities();
        for( DynamicObject bill : bills)
        {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for( DynamicObject entry : entrys)
            {
                BigDecimal baseQty = entry.getBigDecimal("baseqty"); // 基本数量
                BigDecimal auditQty = entry.getBigDecimal("auditqty"); // 审核数量

                // Any earlier outbound amounts are discarded, not subtracted. For example, a row
                // with baseqty 10 and auditqty 8 ends with outbaseqty 0, outqty 0, remainoutqty 8
                // and remainoutbaseqty 10.
                entry.set("outbaseqty", BigDecimal.ZERO);
                entry.set("outqty", BigDecimal.ZERO);
                entry.set("remainoutqty",auditQty );// 未出库数量=审核数量
                entry.set("remainoutbaseqty",baseQty);// 未出库数量(基本单位)=基本数量
                // Status "C" is set on every row regardless of its previous status; unaudit sets
                // "A" and submit sets "B".
                entry.set("rowstatus","C");
            }

        }
    }


    /**
     * The after-transaction hook only delegates to the base class.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

}
