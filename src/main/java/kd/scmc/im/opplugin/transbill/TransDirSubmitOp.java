/*
 * Validates and prepares direct transfer bills on submit. The framework loads the listed fields
 * and runs the out-warehouse location validator. Then, for each bill that passed validation, each
 * entry row is checked for a required inbound lot number, its lot numbers are normalised, and its
 * return quantities are reset. Any row that fails the lot check throws, which stops the whole
 * submit.
 */
package kd.scmc.im.opplugin.transbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.validator.general.LocationMustInputValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 直接调拨单提交插件
 */
public class TransDirSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * The validator receives the out-warehouse and out-location field keys, which
	 * onPreparePropertys also loads.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new LocationMustInputValidator("outwarehouse","outlocation"));
	}
	
	/**
	 * The return quantity fields named here are overwritten in beforeExecuteOperationTransaction,
	 * so they must be loaded along with the lot and location fields.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("outdept");
		e.getFieldKeys().add("outoperatorgroup");
		e.getFieldKeys().add("outoperator");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("inlotnumber");
		e.getFieldKeys().add("inlot");
		e.getFieldKeys().add("outwarehouse");
		e.getFieldKeys().add("outlocation");
		e.getFieldKeys().add("lotnumber");
		e.getFieldKeys().add("inlotnumber");
		e.getFieldKeys().add("returnqty");
		e.getFieldKeys().add("returnbaseqty");
		e.getFieldKeys().add("remainreturnqty");
		e.getFieldKeys().add("remainreturnbaseqty");
		e.getFieldKeys().add("ecostcenter");
		e.getFieldKeys().add("inecostcenter");
	}
	
	/**
	 * Runs before the transaction and only over the bills the validators accepted.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 设置回退数量、基本单位回退数量、剩余可退数量、基本单位剩余可退数量
		for(ExtendedDataEntity extEntity : e.getValidExtDataEntities()){
			DynamicObject entity = extEntity.getDataEntity();
			DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
			String transType = entity.getString("transtype"); // 调拨类型
			DynamicObject org = entity.getDynamicObject("org");
			BigDecimal baseQty = null;
			BigDecimal qty = null;
			
			for(DynamicObject row : entry){
				String inLotNumber = row.getString("inlotnumber");
				DynamicObject materialInfo = row.getDynamicObject("material");
				if(StringUtils.isBlank(inLotNumber)){
					// For transfer type "B", the lot flag comes from the inventory record of the
					// bill's org instead of the row's material; for any other type the row's
					// material is used as is.
					if("B".equals(transType)){ // 按组织取物料库存信息
						materialInfo = getMaterialInfoByOrg(org, materialInfo);
					}
					// A blank inbound lot number is accepted only when the chosen material info
					// exists and has lots disabled. Example: type "B" with no inventory record for
					// the org yields null, so the error reports the row's seq.
					if(materialInfo == null || materialInfo.getBoolean("enablelot")){
						throw new KDBizException(String.format(ResManager.loadKDString("请填写“单据体”第%s行“调入批号”。",
								"TransDirSubmitOp_2","scmc-im-opplugin",new Object[0]),row.getInt("seq")));
					}
				}

				// Normalising runs after the blank check, so that check sees the untrimmed inbound
				// lot number.
				lotNumValidator(row); // 批号全角空格转半角并去除首尾空格
				qty = row.getBigDecimal("qty");
				baseQty = row.getBigDecimal("baseqty");
				
				// Nothing has been returned at submit, so the remaining amounts equal the row
				// quantities; for example, qty 10 and baseqty 20 give remainreturnqty 10 and
				// remainreturnbaseqty 20.
				row.set("returnqty", BigDecimal.ZERO); // 回退数量
				row.set("returnbaseqty", BigDecimal.ZERO); // 基本单位回退数量
				row.set("remainreturnqty", qty); // 剩余可退数量：默认等于数量
				row.set("remainreturnbaseqty", baseQty); // 基本单位剩余可退数量：默认等于基本单位数量
			} 
		}
	}

	/**
	 * 获取组织下的物料库存信息，优先取管控策略为“7”的记录
	 * 
	 * @param org 业务单元
	 * @param materialInfo 物料信息
	 * 
	 * @return DynamicObject，无记录时为null
	 */
	private DynamicObject getMaterialInfoByOrg(DynamicObject org, DynamicObject materialInfo) {
		// Loads the inventory records for the material's master id that the org may use under the
		// base-data filter; only enablelot and ctrlstrategy are read from them.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)org.getPkValue());
		DynamicObject[] materialinventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
				"enablelot,ctrlstrategy", new QFilter[]{new QFilter("masterid.id", "=", materialInfo.getLong("masterid.id")), baseDataFilter});
		
		if (materialinventory == null || materialinventory.length == 0)
			return null;
			
		// Falls back to the first record. A record whose control strategy is "7" replaces it, and
		// the loop stops at the first match. Example: a first record with another strategy and a
		// second with "7" return the second.
		DynamicObject inOrgMaterialInfo = materialinventory[0];
		String privateCtrlStrategy = "7"; 
		for (DynamicObject dynamicObject : materialinventory) {
			String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
			if (privateCtrlStrategy.equals(ctrlStrategy)) {
				inOrgMaterialInfo = dynamicObject;
				break;
			}
		}
		return inOrgMaterialInfo;
	}
	
	/**
	 * 批号字段全角空格转半角并去除首尾空格
	 * 
	 * @param row 单据体行
	 */
	private void lotNumValidator(DynamicObject row) {
		String lotNum = row.getString("lotnumber");
		String inlotNum = row.getString("inlotnumber");
		// The lot flag here is read from the row's own material, not from the org record chosen in
		// the submit loop.
		if (row.getBoolean("material.enablelot")) {
			lotNum = lotNum.replaceAll("\u3000", " ").trim();
			inlotNum = inlotNum.replaceAll("\u3000", " ").trim();
			
			// Each lot number is written back when it is non-empty after trimming.
			if (!StringUtils.isEmpty(lotNum)) {
				row.set("lotnumber", lotNum);
			}
			if(!StringUtils.isEmpty(inlotNum)) {
				row.set("inlotnumber", inlotNum);
			}
		}
	}
}
