/*
 * Sets a purchase-in bill's currency field to the settlement currency from the supplier data held
 * by the base handle, otherwise deferring to the base behaviour.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * EAS集成反写-采购入库单：币种取供应商的结算币，供应商没有结算币时取组织本位币
 */
public class PurInBillIntegrationHandle extends EASIntegrationHandle {

    @Override
    public void currencyHandle(DynamicObject data, Long orgId, String currency) {
        DynamicObject supplier = data.getDynamicObject("supplier");
        // getSupplierInfo is keyed by supplier primary key; no supplier, no entry or no
        // settlementcyid all lead to the parent call with the same arguments.
        DynamicObject supplierInfo = supplier == null ? null : getSupplierInfo().get(supplier.getPkValue());
        DynamicObject settlementCy = supplierInfo == null ? null : supplierInfo.getDynamicObject("settlementcyid");
        if (settlementCy != null) {
            data.set(currency, settlementCy);
        } else {
            super.currencyHandle(data, orgId, currency);
        }
    }
}
