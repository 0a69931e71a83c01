/*
 * Blocks unaudit of sales outbound bills per bill for three reasons: an entrustment-sale scheme,
 * settled entrustment quantities, or direct-transport business. A write-off call, signalled by the
 * operation variable backwriteoff_tag being "true", lifts the scheme and direct-transport blocks.
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.directTran.InvDirectTranHelper;
import kd.scmc.im.consts.InvschemeConsts;

/**
 * @desc 检查单据是否可以反审核
 */
public class SaleOutbillUnAuditValidator extends AbstractValidator {
	/**
	 * Operation variable name; any value other than "true", including its absence, keeps the
	 * blocks.
	 */
	private static final String BACKWRITEOFF_TAG = "backwriteoff_tag";
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			// 检查委托代销时，单据是否可反审核
			this.checkEntrustSaleOutBill(entity);
			
			// 检查直运销售出库单
			this.checkDirectTransSaleOutBill(entity);
		}
	}

	/**
	 * @Desc 检查委托代销时，单据是否可反审核
	 * @param entity
	 */
	private void checkEntrustSaleOutBill(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObject invscheme = (DynamicObject) bill.get("invscheme");
		// Without a scheme, the settled-quantity check below is skipped as well.
		if (invscheme == null) {
			return;
		}
		Long invschemeId = (Long) invscheme.getPkValue();
		// 委托代销售出或售出退回的单据不允许反审核
		if (InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT.equals(invschemeId)
				|| InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT_BACK.equals(invschemeId)) {
			// 冲回接口场景标识
			String backWriteOffVal = this.getOption().getVariableValue(BACKWRITEOFF_TAG, "false");
			// This early return also skips the settled-quantity check for this bill.
			if ("true".equals(backWriteOffVal)) {
				return;
			}
			// There is no return after this error, so the same bill may also get the
			// settled-quantity error.
			this.addErrorMessage(entity,
					ResManager.loadKDString("委托代销售出或售出退回的单据不允许反审核。", "SaleOutbillUnAuditValidator_0", "scmc-im-opplugin", new Object[0]));
		}
        
		// 存在委托代销已结算数量的单据不允许反审核。
		DynamicObjectCollection salOutBillEntries = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject salOutBillEntry : salOutBillEntries) {
			BigDecimal entrustverifybaseqty = salOutBillEntry.getBigDecimal("entrustverifybaseqty");
			BigDecimal entrustverifyqty = salOutBillEntry.getBigDecimal("entrustverifyqty");
			// Either quantity above zero is enough; the break keeps it to one message per bill.
			if (entrustverifybaseqty.signum() > 0 || entrustverifyqty.signum() > 0) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("存在委托代销已结算数量的单据不允许反审核。", "SaleOutbillUnAuditValidator_2", "scmc-im-opplugin", new Object[0]));
				break;
			}
		}
	}

	/**
	 * @Desc 检查直运销售产生的出库单
	 * @param entity
	 */
	private void checkDirectTransSaleOutBill(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		// 直运业务的销售出库单不允许反审核
		if (InvDirectTranHelper.isSupplyTrans(bill)) {
			// 冲回接口场景标识
			String backWriteOffVal = this.getOption().getVariableValue(BACKWRITEOFF_TAG, "false");
			if ("true".equals(backWriteOffVal)) {
				return;
			}
			this.addErrorMessage(entity, 
					ResManager.loadKDString("直运销售出库单不允许反审核。", "SaleOutbillUnAuditValidator_1", "scmc-im-opplugin", new Object[0]));
		}
	}

}
