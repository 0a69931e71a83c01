/*
 * Handles unauditing a requisition bill. In the transaction it returns every row to status "A"
 * with all four outbound and remaining quantities set to zero. baseqty, qty and auditqty are left
 * as they were.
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
 * @description 领料申请单--反审核操作插件
 */
public class MaterialReqBillUnAuditOp extends AbstractOperationServicePlugIn
{
    /**
     * 获取需要加载的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // Only row fields are added here, because the step writes nothing on the bill header.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("material");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");// 审核数量
        keys.add("outbaseqty");// 出库基本数量
        keys.add("outqty");// 销售单位出库数量
        keys.add("remainoutbaseqty");// 未出库数量
        keys.add("remainoutqty");// 销售单位未出库数量
        keys.add("rowstatus");
    }


    /**
     * 操作事务开始前处理
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 逻辑：修改出、入库数量和未出、入库数量 (都为 0)
        DynamicObject[] bills = e.getDataEntities();
        for( DynamicObject bill : bills)
        {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for( DynamicObject entry : entrys)
            {
                // Unlike audit, the remaining quantities become zero instead of being copied back:
                // a row with remainoutqty 8 and remainoutbaseqty 10 ends with both at 0.
                entry.set("rowstatus","A");// 未处理
                entry.set("outbaseqty", BigDecimal.ZERO);
                entry.set("outqty", BigDecimal.ZERO);
                entry.set("remainoutqty", BigDecimal.ZERO);
                entry.set("remainoutbaseqty",BigDecimal.ZERO);
            }

        }
    }


    /**
     * 操作事务结束后处理
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The after-transaction hook only delegates to the base class.
        super.afterExecuteOperationTransaction(e);
    }
}
