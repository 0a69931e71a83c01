/*
 * Requires that consignment sales outbound bills go to a customer flagged as allowed for
 * consignment. validate filters which bills are checked by creation type or operation key.
 * checkConsignCustomer then applies the flag rule only to business types "230" and "2301".
 */
package kd.scmc.im.validator.outbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 销售出库单收货客户“可委托代销”标识校验器
 */
public class SalOutConsignCustValidator extends AbstractValidator {

	@Override
	public void validate() {
		String opKey = this.getOperateKey();
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject data = dataEntity.getDataEntity();
			String billCreType = data.getString("billcretype");
			// 单据生成类型为1或3，或者为提交操作时才校验
			if ("1".equals(billCreType) || "3".equals(billCreType)
					|| "submit".equals(opKey)) {
				this.checkConsignCustomer(dataEntity, data);
			}
		}
	}

	/**
	 * 判断委托代销业务收货客户的“可委托代销”标识必须为“是”
	 * 
	 * @param dataEntity
	 *            数据实体扩展类
	 * @param data
	 *            单据数据包
	 */
	private void checkConsignCustomer(ExtendedDataEntity dataEntity,
			DynamicObject data) {
		DynamicObject bizType = data.getDynamicObject("biztype");
		// 委托代销业务
		if (bizType != null && ("230".equals(bizType
				.getString("number")) || "2301"
				.equals(bizType.getString("number")))) {
			DynamicObject cust = data.getDynamicObject("customer");
			// 如果收货客户的“可委托代销”标识为“否”
			if (cust != null && !cust.getBoolean("consignment")) {
				this.addErrorMessage(
						dataEntity,
						ResManager
								.loadKDString(
										"委托代销业务的收货客户“可委托代销”标识应该为“是”。",
										"SalOutConsignCustValidator_0", "scmc-im-opplugin", new Object[0]));
			}
		}
	}
}
