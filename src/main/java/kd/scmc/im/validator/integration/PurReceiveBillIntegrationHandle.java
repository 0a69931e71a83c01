/*
 * Extends the base handler for receipt notices by filling its two empty hooks, which
 * handleIntegrationData calls once per bill when the settleCurrency and inVoiceBizType keys are
 * set. settlecurrencyHandle takes the settlement currency from the supplier loaded in initData and
 * falls back to the org currency. inVoiceBizTypeHandle copies payment condition and settlement
 * type from the bill's supplier and resolves the invoice business type through a dispatched
 * business service.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * EAS集成反写-收料通知单-服务类
 *
 */
public class PurReceiveBillIntegrationHandle extends EASIntegrationHandle {

    /**
     * Fallback written into invoicebiztype when the supplier has no invoice category or the
     * service returns nothing.
     */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

    @Override
    public void settlecurrencyHandle(DynamicObject data, Long orgId, String settlecurrency) {

        super.settlecurrencyHandle(data, orgId, settlecurrency);
        DynamicObject supplier = (DynamicObject) data.get("supplier");
        if (supplier == null) {

            this.setErrorMsg(
                String.format(ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有供应商信息。", "EASIntegrationHandle_1",
                    "scmc-im-opplugin", new Object[0]),
                    data.getDataEntityType().getName(), data.getString("billno")));
            return;
        }

        Long supplierId = (Long) supplier.getPkValue();
        // supplierInfo holds only suppliers found by initData's query. A supplier missing from it
        // adds an error and leaves the settlement currency field unchanged.
        if (getSupplierInfo().containsKey(supplierId)) {

            DynamicObject supplierCache = getSupplierInfo().get(supplierId);

            //结算币
            DynamicObject settlementCy = supplierCache.getDynamicObject("settlementcyid");
            if (settlementCy != null) {
                data.set(settlecurrency, settlementCy);
            } else {

                //设置组织币种
                data.set(settlecurrency, getOrgCurrencyInfo().get(orgId));

            }

        } else {
            this.setErrorMsg(
                String.format(ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有查询到供应商的信息。", "EASIntegrationHandle_2",
                    "scmc-im-opplugin", new Object[0]),
                    data.getDataEntityType().getName(), data.getString("billno")));
        }

    }

    @Override
    public void inVoiceBizTypeHandle(DynamicObject data) {

        super.inVoiceBizTypeHandle(data);
        DynamicObject supplier = (DynamicObject) data.get("supplier");
        // supplier为空，则付款条件和结算方式置为空
        if (supplier == null) {
            data.set("paycondition", null);
            data.set("settletype", null);
            return;
        }

        //结算 支付方式id(原结算方式id)
        DynamicObject settlementType = supplier.getDynamicObject("settlementtypeid");

        // 供应商主数据上，字段为“付款条件”
        DynamicObject payCond =supplier.getDynamicObject("paycond");

        //收料通知单单据上，字段为“付款条件”
        data.set("paycondition", payCond==null?null:payCond.getPkValue());

        //收料通知单单据上，字段为“结算方式”
        data.set("settletype", settlementType==null?null:settlementType.getPkValue());

        // 发票业务类型 根据供应商的发票类别、appId获取
        DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
        String appId = "im";
        // appId is fixed to im, so only a missing invoice category leads to the default here.
        if (invoiceType == null || appId == null ) {
            data.set("invoicebiztype", DEFAULT_INVOICE_BIZ);
            return;
        }

        // 根据invoiceType、appId调用业务服务获取发票业务类型
        Long invoiceTypeId = invoiceType.getLong("id");

        // Calls getInvoiceBizType on CommonHelperService in mpscmm/msbd with the category id and
        // appId, and casts the answer to a DynamicObject.
        DynamicObject invoiceBizType = (DynamicObject) DispatchServiceHelper
                .invokeBizService("mpscmm", "msbd", "CommonHelperService",
                        "getInvoiceBizType", new Object[]{invoiceTypeId, appId});

        // 服务未返回结果时使用默认发票业务类型
        if (invoiceBizType != null) {
            data.set("invoicebiztype", invoiceBizType);
        } else {
            data.set("invoicebiztype", DEFAULT_INVOICE_BIZ);
        }
    }
}
