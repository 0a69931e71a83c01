/*
 * Rejects other-inbound bills whose entry rows carry zero quantities, gathering every failing row
 * of a bill into one error message. Bills with no business type, or with business type number 370,
 * are not checked. For type 350, a row fails only when qty and qtyunit2nd are both zero. For every
 * other type, a row fails when qty or baseqty is zero.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 其他入库单提交校验类
 *
 */
public class OtherInbillSubmitValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		
		for (ExtendedDataEntity entity : this.dataEntities) {
			checkQtyAnd2nd(entity);
		}
	}
	
	/**
	 * 校验分录数量、辅助数量及基本数量不能为空
	 */
	private void checkQtyAnd2nd(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObject biztype = (DynamicObject)bill.get("biztype");
		if (biztype == null) {
			return;
		}
		String biztypeNum = biztype.getString("number");
		/* 业务类型编码为370时不校验直接返回 */
		if("370".equals(biztypeNum)){
			return;
		}
		DynamicObjectCollection col = bill.getDynamicObjectCollection("billentry");
		StringBuilder alertMsg = new StringBuilder();
		// size counts failed rows only in the 350 branch; it ensures the business-type prefix is
		// written once, before the first failing row. The row number shown is the 1-based position
		// i + 1, not the seq field.
		for(int i=0,size=0;i<col.size();i++){
			DynamicObject row = col.get(i);
			BigDecimal qty = row.getBigDecimal("qty");
			BigDecimal qtyunit2nd = row.getBigDecimal("qtyunit2nd");
			BigDecimal baseqty = row.getBigDecimal("baseqty");

			if("350".equals(biztypeNum)){
				// Example for type 350: a row with qty 0 and qtyunit2nd 3 passes; a row with qty 0
				// and qtyunit2nd 0 fails.
				if(qty.compareTo(BigDecimal.ZERO)==0 && qtyunit2nd.compareTo(BigDecimal.ZERO)==0){
					String tip = String.format(ResManager.loadKDString("分录第%s行，数量与辅助数量不可同时为空。", "OtherInbillSubmitValidator_2", "scmc-im-opplugin"), i + 1);
					if(size==0){
						alertMsg.append(ResManager.loadKDString("业务类型为盘盈入库时", "OtherInbillSubmitValidator_1", "scmc-im-opplugin")).append(",");
					}
					alertMsg.append(tip);
					size++;
					
				}
			}else if((qty.compareTo(BigDecimal.ZERO) == 0) || baseqty.compareTo(BigDecimal.ZERO) == 0){
				StringBuilder msg = new StringBuilder();
				if(qty.compareTo(BigDecimal.ZERO)==0){
					msg.append(ResManager.loadKDString("数量", "OtherInbillSubmitValidator_3", "scmc-im-opplugin"));
				}
				if(baseqty.compareTo(BigDecimal.ZERO)==0){
					if(msg.length()>0){
						msg.append('、');
					}
					msg.append(ResManager.loadKDString("基本数量", "OtherInbillSubmitValidator_4", "scmc-im-opplugin"));
				}
				String tip = String.format(ResManager.loadKDString("分录第[%s]行", "OtherInbillSubmitValidator_7", "scmc-im-opplugin"), i + 1)+ "，";
				String message = String.format(ResManager.loadKDString("不能为空。", "OtherInbillSubmitValidator_6", "scmc-im-opplugin"));
				alertMsg.append(tip);
				alertMsg.append(msg);
				alertMsg.append(message);
			}
		}
		// All row messages for a bill are added as a single error, so one bill yields at most one
		// message here.
		if(alertMsg.length()>0){
			this.addErrorMessage(entity, alertMsg.toString());
		}
	}
}
