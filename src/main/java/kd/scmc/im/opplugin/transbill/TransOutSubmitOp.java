/*
 * On submit of a transfer-out bill, preloads the quantity, organisation and location fields and
 * registers a transit location validator keyed on the in-warehouse and in-location. Inside the
 * transaction, it resets each entry row's remaining transfer-in and return quantities from the
 * row's own quantities.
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
 * @desc 调出单提交插件
 */
public class TransOutSubmitOp extends AbstractOperationServicePlugIn {
    
    /**
     * transitowner is loaded as well, although the list below does not name it.
     */
    @Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
    	
    	/* 预加载字段：
		 * 	transtype:调拨类型
		 * 	org：组织
		 * 	inorg:调入组织
		 * 	warehouse: 仓库
		 * 	inwarehouse:调入仓库
		 * 	inlocation:调入库位
		 * 	remaintransinbaseqty:剩余可入库基本数量
		 * 	remaintransinqty：剩余可入库数量
		 * 	baseqty：基本单位数量
		 *  qty：数量
		 * 	returnqty:回退数量
		 *  returnbaseqty:基本单位回退数量
		 *  remainreturnqty:剩余可退数量
		 *  remainreturnbaseqty:基本单位剩余可退数量
    	 */
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("transtype");
        list.add("org");
        list.add("inorg");
        list.add("warehouse");
        list.add("inwarehouse");
        list.add("inlocation");
        list.add("remaintransinbaseqty");
        list.add("remaintransinqty");
        list.add("baseqty");
        list.add("qty");
        list.add("returnqty");
        list.add("returnbaseqty");
        list.add("remainreturnqty");
        list.add("remainreturnbaseqty");
        list.add("transitowner");

    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // These are declared outside the loops but reassigned from each row before use, so no
        // value carries over between rows.
        BigDecimal baseQty = null;
        BigDecimal qty = null;
        for (DynamicObject bill : entities) {
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : dt) {
				qty = row.getBigDecimal("qty"); // 数量
				baseQty = row.getBigDecimal("baseqty"); // 基本数量
                // Both remaining amounts start at the full row quantity and the return counters
                // start at zero. Example: qty 5 and baseqty 500 give remaintransinqty 5,
                // remaintransinbaseqty 500, returnqty 0, returnbaseqty 0, remainreturnqty 5 and
                // remainreturnbaseqty 500.
                row.set("remaintransinbaseqty", baseQty);
                row.set("remaintransinqty", qty);
                row.set("returnqty", BigDecimal.ZERO); // 回退数量
                row.set("returnbaseqty", BigDecimal.ZERO); // 基本单位回退数量
                row.set("remainreturnqty", qty); //剩余可退数量：默认等于数量
                row.set("remainreturnbaseqty", baseQty); //基本单位剩余可退数量：默认等于基本单位数量
            }
        }
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The in-side keys passed here are also in the preloaded field list.
        e.getValidators().add(new TransitLocationMustInputValidator("inwarehouse", "inlocation"));
    }
}
