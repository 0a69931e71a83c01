/*
 * Sets a sale-out bill's currency field to the settlement currency from the customer data held by
 * the base handle, otherwise deferring to the base behaviour.
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * EAS集成反写-销售出库单：币种取客户的结算币，客户没有结算币时取组织本位币
 */
public class SaleOutIntegrationHandle extends EASIntegrationHandle {

    @Override
    public void currencyHandle(DynamicObject data, Long orgId, String currency) {
        DynamicObject customer = data.getDynamicObject("customer");
        // getCustomerInfo is keyed by customer primary key; no customer, no entry or no
        // settlementcyid all lead to the parent call with the same arguments.
        DynamicObject customerInfo = customer == null ? null : getCustomerInfo().get(customer.getPkValue());
        DynamicObject settlementCy = customerInfo == null ? null : customerInfo.getDynamicObject("settlementcyid");
        if (settlementCy != null) {
            data.set(currency, settlementCy);
        } else {
            super.currencyHandle(data, orgId, currency);
        }
    }
}
