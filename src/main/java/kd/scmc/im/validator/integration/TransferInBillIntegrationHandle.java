/*
 * Sets the transfer-in bill's settlement currency by running the parent handling first, then
 * overwriting the field with the org's entry from getOrgCurrencyInfo().
 */
package kd.scmc.im.validator.integration;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调入单接口校验
 */
public class TransferInBillIntegrationHandle extends EASIntegrationHandle {

	@Override
	public void settlecurrencyHandle(DynamicObject data, Long orgId, String settleCurrencyKey) {
		super.settlecurrencyHandle(data, orgId, settleCurrencyKey);
		data.set(settleCurrencyKey, getOrgCurrencyInfo().get(orgId));
	}
}
