/*
 * On submit of a transfer-in bill, preloads the transfer and return fields and checks the transit
 * location through a validator keyed on the out-warehouse and out-location. Inside the
 * transaction, it then resets each entry row's return tracking so that the full quantity is
 * returnable.
 */
package kd.scmc.im.opplugin.transbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.validator.general.TransitLocationMustInputValidator;

/**
 * @desc 调入单提交插件
 */
public class TransInSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		/*
		 * 预加载字段：
		 * 	transtype:调拨类型
		 * 	outorg:调出组织
		 * 	org：调入组织
		 * 	outwarehouse:调出仓库
		 * 	inwarehouse:调入仓库
		 * 	warehouse:仓库
		 *  returnqty:回退数量
		 *  returnbaseqty:基本单位回退数量
		 *  remainreturnqty:剩余可退数量
		 *  remainreturnbaseqty:基本单位剩余可退数量
		 */
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("transtype");
		list.add("outorg");
		list.add("org");
		list.add("outwarehouse");
		list.add("inwarehouse");
		list.add("warehouse");
		// The four return fields are loaded because beginOperationTransaction overwrites them.
		list.add("returnqty");
		list.add("returnbaseqty");
		list.add("remainreturnqty");
		list.add("remainreturnbaseqty");
		list.add("transitowner");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// This validator is given the out-side keys, while the transfer-out submit plugin passes
		// it the in-side ones.
		e.getValidators().add(new TransitLocationMustInputValidator("outwarehouse", "outlocation"));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		
		for(DynamicObject bill : bills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// Example: a row with qty 8 and baseqty 16 ends with returnqty 0, returnbaseqty 0,
			// remainreturnqty 8 and remainreturnbaseqty 16.
			for(DynamicObject entry : entrys) {
				// getBigDecimal reads a null quantity as zero, so the remaining amount is then zero.
				BigDecimal qty = entry.getBigDecimal("qty"); //数量
				BigDecimal baseQty = entry.getBigDecimal("baseqty"); //基本单位数量
				entry.set("returnqty", BigDecimal.ZERO); // 回退数量
				entry.set("returnbaseqty", BigDecimal.ZERO); // 基本单位回退数量
				entry.set("remainreturnqty", qty); // 剩余可退数量：默认等于数量
				entry.set("remainreturnbaseqty", baseQty); // 基本单位剩余可退数量：默认等于基本单位数量
			}
		}
	}
}
