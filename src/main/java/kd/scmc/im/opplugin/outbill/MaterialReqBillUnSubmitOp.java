/*
 * Handles unsubmitting a requisition bill. In the transaction it sets the four outbound and
 * remaining quantities to zero on every row. Unlike unaudit, it neither loads nor changes the row
 * status, so the status already on the row stays.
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
 * @description 领料申请单--撤销操作插件
 */
public class MaterialReqBillUnSubmitOp extends AbstractOperationServicePlugIn
{
    /**
     * 获取需要加载的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // "rowstatus" is not among these keys, matching the step below, which never writes it.
        List<String> keys = e.getFieldKeys();
        keys.add("material");
        keys.add("billentry");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");// 审核数量
        keys.add("outbaseqty");// 出库基本数量
        keys.add("outqty");// 销售单位出库数量
        keys.add("remainoutbaseqty");//未出库数量
        keys.add("remainoutqty");//销售单位未出库数量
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
                // Every row ends with all four quantities at 0. For example, remainoutqty 8 and
                // remainoutbaseqty 10 both become 0, while baseqty and auditqty keep their values.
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
