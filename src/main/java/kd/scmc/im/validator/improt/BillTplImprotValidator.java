/*
 * Validates inventory bills whose billcretype equals one of two constants, in two passes over
 * dataEntities. The first pass gathers IDs of bill types, business types, line types, master
 * materials, suppliers, customers, organizations and warehouses, and clears lot numbers on lines
 * whose material has no lot management. Batched lookups then fill the instance maps and the
 * organization-warehouse key sets. The second pass runs per-bill checks that read only those maps
 * and add error messages to each failing bill. Which checks and fields apply depends on the bill's
 * entity name: transfer applications, initial-balance bills, inspection bills, and purchase or
 * sales bills each take their own branches.
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * @Description 库存单据导入校验器
 */
public class BillTplImprotValidator extends AbstractValidator {
	/**
	 * One of the two billcretype values that validate accepts; bills holding any other value are
	 * skipped in both passes.
	 */
	private static final String importBillCreType = "1";
	private static final String ApiBillCreType = "3";
	/**
	 * Value the enable field of materials, bill types, business types and line types must hold to
	 * pass; ImportBillStatus is the value their status field must hold.
	 */
	private static final String importBillEnableStatus = "1";
	private static final String ImportBillStatus = "C";
	/**
	 * Lookup maps that validate fills once by calling queryDataByIds and that the check methods
	 * then read. Each maps a primary key to the loaded object, and the checks skip any row whose
	 * key was not loaded.
	 */
	private Map<Object, Object> importBillTypeDataMap = new HashMap<>(16);
	private Map<Object, Object> importBizTypeDataMap = new HashMap<>(16);
	private Map<Object, Object> importLineTypeDataMap = new HashMap<>(16);
	private Map<Object, Object> importMaterialDataMap = new HashMap<>(16);
	private Map<Object, Object> importSupplierDataMap = new HashMap<>(16);
	private Map<Object, Object> importSupOrCusDataMap = new HashMap<>(16);
	/**
	 * Maps a business type id to a LineTypeParam, whose line type IDs are the only ones
	 * checkBizAndLineType accepts on lines under that business type.
	 */
	private Map<Object, Object> lineTypeByBizTypeMap = new HashMap<>(16);
	/**
	 * Bill type numbers for which checkMaterial, on purchase-in and purchase-receive bills,
	 * requires each loaded material to have farmproducts set.
	 */
	private static final String FARMPURBILLTYPENUM = "im_PurInBill_FARM_BT_S";
	private static final String FARMPURRECBILLTYPENUM = "im_PurRecBill_FARM_BT_S";
	/**
	 * Entity loaded into importSupOrCusDataMap. cacheSupplierOrCustomer sets it to bd_supplier or
	 * bd_customer according to the bill entity, and the last matching bill decides the value.
	 */
	private String entityName = "";

	// 仓位缓存为仓库ID 到仓位ID的缓存
	private Map<Long, Set<Long>> whIdToLocationIdsMap = new HashMap<>(64);

	/**
	 * 用于导入校验器
	 */
	public void validate() {
		// The trace span is closed by try-with-resources whether validation returns or throws. The
		// check methods read the maps filled by the queries, so the queries must run between the
		// gathering loop and the checking loop.
		try (TraceSpan span = Tracer.create("BillTplImprotValidator", "validate")) {
			// region 导入方法所需新增的变量
			// 查询所有组织ID
			Set<Object> orgIdList = new HashSet<>(dataEntities.length);
			// 查询调拨申请单所有调出组织
			Set<Object> outOrgIdList = new HashSet<>(dataEntities.length * 20);
			// 查询调拨申请单所有调入组织
			Set<Object> inOrgIdList = new HashSet<>(dataEntities.length * 20);
			// 需求组织
			Set<Object> bizOrgIdList = new HashSet<>(dataEntities.length * 20);
			// 所有仓库ID
			Set<Object> wearhouseIdList = new HashSet<>(dataEntities.length * 20);
			// 所有的调入仓库ID
			Set<Object> inWearhouseIdList = new HashSet<>(dataEntities.length * 20);
			// 所有组织和仓库ID缓存
			Set<String> allWearhouseSet = new HashSet<>(dataEntities.length * 20);
			// 所有的调入仓库和组织缓存
			Set<String> inWearhouseSet = new HashSet<>(dataEntities.length * 20);
			// 所有的调出仓库和组织缓存
			Set<String> outWearhouseSet = new HashSet<>(dataEntities.length * 20);
			// 单据类型ID到关联业务类型ID的map
			Map<Object, List<Object>> billType2BizTypesMap = new HashMap<>(dataEntities.length);

			// 单据类型ID
			Set<Object> importBillTypeIdList = new HashSet<>(dataEntities.length);
			// 业务类型ID
			Set<Object> importBizTypeIdList = new HashSet<>(dataEntities.length);
			// 行类型ID
			Set<Object> importLineTypeIdList = new HashSet<>(dataEntities.length * 20);
			// 物料ID
			Set<Object> importMaterialIdList = new HashSet<>(dataEntities.length * 20);
			// 供应商ID
			Set<Object> importSupplierIdList = new HashSet<>(dataEntities.length * 20);
			// 供应商或客户ID
			Set<Object> importSupOrCusIdList = new HashSet<>(dataEntities.length * 20);
			// endregion

			// 获取组织Ids，仓库Ids
			String existBillFN = "";
			// First pass: gather IDs only from qualifying bills. It also mutates lines through
			// updateLotNum.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject invBill = dataEntity.getDataEntity();
				// 导入 Excel执行校验
				String billCreType = invBill.getString("billcretype");
				// Overwritten for every bill, so after the loop existBillFN holds the entity name
				// of the last bill. The queries and the second pass branch on it, which assumes
				// all bills in one batch share an entity type.
				existBillFN = invBill.getDataEntityType().getName();
				if (importBillCreType.equals(billCreType) || ApiBillCreType.equals(billCreType)) {

					// Initial-balance bills gather no bill, business or line types, just as the
					// second pass skips checkBizAndLineType for them.
					if (!"im_initbill".equals(existBillFN)) {
						// 单据类型
						DynamicObject importBillType = invBill.getDynamicObject("billtype");
						if (null != importBillType) {
							// 单据类型ID
							Object importBillTypePkValue = importBillType.getPkValue();
							importBillTypeIdList.add(importBillTypePkValue);
							// 单据类型关联的业务类型
							if (billType2BizTypesMap.get(importBillTypePkValue) == null) {
								billType2BizTypesMap.put(importBillTypePkValue,
										BizTypeHelper.getBizTypeIds(importBillTypePkValue, invBill.getDataEntityType().getName()));
							}
						}
						// 业务类型
						DynamicObject importBizType = invBill.getDynamicObject("biztype");
						if (null != importBizType) {
							// 业务类型ID
							Object importBizTypePkValue = importBizType.getPkValue();
							importBizTypeIdList.add(importBizTypePkValue);
						}
					}

					// 库存组织
					DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
					DynamicObject importOrg = invBill.getDynamicObject("org");
					if (null != importOrg) {
						// 将库存组织ID添加到 集合中
						Object orgPkVal = importOrg.getPkValue();
						orgIdList.add(orgPkVal);
					}

					// Material requisition bills check warehouses against bizorg rather than org,
					// so their bizorg IDs are gathered apart and later replace orgIdList.
					if ("im_materialreqbill".equals(existBillFN)) {
						// 需求组织
						DynamicObject bizOrg = invBill.getDynamicObject("bizorg");

						// 将需求组织ID添加到 集合中
						if (null != bizOrg) {
							Object bizOrgPkVal = bizOrg.getPkValue();
							bizOrgIdList.add(bizOrgPkVal);
						}

					}

					// Each line contributes its line type, master material and warehouses; the
					// lines that reach the final statement also add their main warehouse.
					for (DynamicObject billentry : collect) {
						// 物料 行类型
						if (!"im_initbill".equals(existBillFN)) {
							// 行类型
							DynamicObject importLineType = billentry.getDynamicObject("linetype");
							if (null != importLineType) {
								// 行类型ID
								Object importLineTypePkValue = importLineType.getPkValue();
								importLineTypeIdList.add(importLineTypePkValue);
							}
						}
						// 物料
						DynamicObject importMaterial = billentry.getDynamicObject("material");
						// The lot number is cleared here, before any check runs, so it stays
						// cleared even when the bill later fails validation. Material IDs are
						// taken from masterid, the same key checkMaterial uses for
						// importMaterialDataMap.
						if (null != importMaterial) {
							// 批号处理
							updateLotNum(billentry, importMaterial);
							// 关联main物料
							DynamicObject masterMaterial = importMaterial.getDynamicObject("masterid");
							if (null != masterMaterial) {
								// 物料ID
								Object importMaterialPkValue = masterMaterial.getPkValue();
								importMaterialIdList.add(importMaterialPkValue);
							}
						}

						// 获取仓库
						DynamicObject warehouse = billentry.getDynamicObject("warehouse");

						// Transfer applications gather out and in organizations per line and keep
						// in-warehouses apart from the main warehouse set, because each side is
						// matched against its own organizations.
						if ("im_transapply".equals(existBillFN)) {
							// 调出组织
							DynamicObject outOrg = billentry.getDynamicObject("outorg");
							// 调入组织
							DynamicObject inOrg = billentry.getDynamicObject("inorg");

							if (outOrg != null) {
								Object outOrgPkVal = outOrg.getPkValue();
								outOrgIdList.add(outOrgPkVal);
							}
							if (inOrg != null) {
								Object inOrgPkVal = inOrg.getPkValue();
								inOrgIdList.add(inOrgPkVal);
							}
							// 将仓库ID添加到 集合中
							DynamicObject inWearhouse = billentry.getDynamicObject("inwarehouse");
							if (null != inWearhouse) {
								inWearhouseIdList.add(inWearhouse.getLong("id"));
							}
							// With neither warehouse the line adds nothing more. A line with only
							// an in-warehouse still reaches the null check below and stops there.
							if (null == inWearhouse && null == warehouse) {
								continue;
							}

						}
						// Inspection bills check three extra warehouses against the header org, so
						// their IDs join the same set as the main warehouse.
						if ("im_invinspectbill".equals(existBillFN)) {
							//质检单，添加质检分仓的校验
							DynamicObject outWearhouse = billentry.getDynamicObject("outwarehouse");
							if (null != outWearhouse) {
								wearhouseIdList.add(outWearhouse.getLong("id"));
							}
							DynamicObject qualifiedwarehouse = billentry.getDynamicObject("qualifiedwarehouse");
							if (qualifiedwarehouse != null) {
								wearhouseIdList.add(qualifiedwarehouse.getLong("id"));
							}
							DynamicObject unqualifiedwarehouse = billentry.getDynamicObject("unqualifiedwarehouse");
							if (null != unqualifiedwarehouse) {
								wearhouseIdList.add(unqualifiedwarehouse.getLong("id"));
							}
						}
						// 将仓库ID添加到 集合中
						if (null == warehouse)
							continue;
						// Warehouse IDs are read with getLong on id, so the set holds Longs for
						// the in-filters in getAllWareHouseSet.
						wearhouseIdList.add(warehouse.getLong("id"));

					}

					// 供应商信息
					importSupplierIdList.addAll(cacheSupplier(invBill, existBillFN));
					importSupOrCusIdList.addAll(cacheSupplierOrCustomer(invBill,existBillFN));
				}
			}

			// 查询所有信息
			// 单据类型
			if (!importBillTypeIdList.isEmpty()) {
				// Each query runs only when it has IDs; otherwise the field keeps the empty map it
				// was created with.
				importBillTypeDataMap = queryDataByIds(importBillTypeIdList, "bos_billtype");
			}
			// 业务类型
			if (!importBizTypeIdList.isEmpty()) {
				importBizTypeDataMap = queryDataByIds(importBizTypeIdList, "bd_biztype");
				// The empty entity name makes queryDataByIds load LineTypeParam objects, keyed by
				// business type ID, instead of base data records.
				lineTypeByBizTypeMap = queryDataByIds(importBizTypeIdList, "");
			}
			// 行类型
			if (!importLineTypeIdList.isEmpty()) {
				importLineTypeDataMap = queryDataByIds(importLineTypeIdList, "bd_linetype");
			}
			// 物料ID
			if (!importMaterialIdList.isEmpty()) {
				importMaterialDataMap = queryDataByIds(importMaterialIdList, "bd_material");
			}
			// 供应商ID
			if (!importSupplierIdList.isEmpty()) {
				importSupplierDataMap = queryDataByIds(importSupplierIdList, "bd_supplier");
			}
			//供应商或者客户
			if (!importSupOrCusIdList.isEmpty()){
				// IDs reach this set only through a case in cacheSupplierOrCustomer that also sets
				// entityName, so entityName is set whenever this query runs.
				importSupOrCusDataMap = queryDataByIds(importSupOrCusIdList,entityName);
			}

			// 调拨申请单组织和仓库
			if ("im_transapply".equals(existBillFN)) {
				// 调入仓库设置对应关系
				inWearhouseSet = getAllWareHouseSet(inOrgIdList, inWearhouseIdList);
				// 调出仓库设置对应关系
				outWearhouseSet = getAllWareHouseSet(outOrgIdList, wearhouseIdList);
			} else {
				// 获取当前组织下多个仓库和id
				if ("im_materialreqbill".equals(existBillFN)) {
					// 使用需求组织
					orgIdList = bizOrgIdList;
				}
				// All other bill types check the collected warehouses against the header
				// organizations, or against bizorg for requisitions. Like the two
				// transfer-application calls, this call also fills whIdToLocationIdsMap, which the
				// location check needs.
				allWearhouseSet = getAllWareHouseSet(orgIdList, wearhouseIdList);
			}

			// Second pass: each check adds messages to this bill and stops early in its own way,
			// so one bill can collect several messages from different checks.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject invBill = dataEntity.getDataEntity();
				String billCreType = invBill.getString("billcretype");
				if(importBillCreType.equals(billCreType) || ApiBillCreType.equals(billCreType)){
					// 2、检验物料是否存在、可用
					checkMaterial(dataEntity, invBill);
					if (!"im_initbill".equals(existBillFN)) {
						// 3、检验业务类型、单据类型是否存在、可用
						checkBizAndLineType(dataEntity, invBill, billType2BizTypesMap);
					}

					// 4、物料检查供应商 VMI
					checkSupplierAndOwner(dataEntity, invBill, existBillFN);

					// 5、检查库存组织、仓库、仓位
					if ("im_transapply".equals(existBillFN)) {
						// 调拨申请单
						check4TransApplyLocation(dataEntity, invBill, outWearhouseSet, inWearhouseSet);

					} else {
						check4Location(dataEntity, invBill, allWearhouseSet);
					}

					//9、供应商
					if("im_purreceivebill".equals(existBillFN) || "im_purinbill".equals(existBillFN) || "im_ospurinbill".equals(existBillFN)){
						// Business functions of suppliers are checked only for the three entities
						// for which cacheSupplierOrCustomer loaded suppliers.
						checkSupplier(dataEntity,invBill);
					}

				    //10、客户
					if("im_saloutbill".equals(existBillFN)){
						// Customer business functions are checked only for sales-out bills, the
						// one entity whose customers were loaded into importSupOrCusDataMap.
						checkCustomer(dataEntity,invBill);
					}
					//11、过期时间
					checkProduceDateAndExpiryDate(dataEntity, invBill);

				}
			}
		}

	}

	/**
	 * 检验客户
	 * @param dataEntity
	 * @param invBill
	 */
	private void checkCustomer(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// Looks up the header customer, then each entry's settlement, paying and order customers,
		// in importSupOrCusDataMap. It adds one message for each party whose bizfunction lacks the
		// code required for its role. A header customer that was not loaded ends the method
		// without further checks.
		Object customer = invBill.get("customer");
		if(customer == null){
			return;
		}
		customer = this.importSupOrCusDataMap.get(((DynamicObject) customer).getPkValue());
		DynamicObject customerDy = (DynamicObject)customer;
		if(customerDy == null){
			return;
		}
		//收货业务
		Object bizFunction = customerDy.get("bizfunction");
		// bizfunction is matched by substring, so a value holding the required code anywhere
		// passes; a null value always fails.
		if(bizFunction == null || !bizFunction.toString().contains("4")){
			this.addErrorMessage(
					dataEntity,
					String.format(
							ResManager.loadKDString("编码为“%1$s”的“收货客户”没有收货业务职能。", "BillTplImprotValidator_27",
									"scmc-im-opplugin", new Object[0]),
							customerDy.getString("number")));

		}

		//分录  结算客户开票 付款客户收款  订货客户销售

		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		// Each entry and role is checked on its own, so the same party failing on several entries
		// adds one message per entry.
		for(DynamicObject entry: entries){
			Object settleCustomer = entry.get("settlecustomer");
			if(settleCustomer != null){
				settleCustomer = this.importSupOrCusDataMap.get(((DynamicObject) settleCustomer).getPkValue());
				DynamicObject settleCustomerDy = (DynamicObject)settleCustomer;
				Object settleCustomerFunction = settleCustomerDy.get("bizfunction");
				if(settleCustomerFunction == null || !settleCustomerFunction.toString().contains("2")){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("编码为“%1$s”的“结算客户”没有发票业务职能。", "BillTplImprotValidator_29",
											"scmc-im-opplugin", new Object[0]),
									settleCustomerDy.getString("number")));

				}
			}
			Object payingCustomer = entry.get("payingcustomer");
			if(payingCustomer != null){
				payingCustomer = this.importSupOrCusDataMap.get(((DynamicObject) payingCustomer).getPkValue());
				DynamicObject payingCustomerDy = (DynamicObject)payingCustomer;
				Object payingCustomerFunction = payingCustomerDy.get("bizfunction");
				if(payingCustomerFunction == null || !payingCustomerFunction.toString().contains("3")){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("编码为“%1$s”的“付款客户”没有付款业务职能。", "BillTplImprotValidator_28",
											"scmc-im-opplugin", new Object[0]),
									payingCustomerDy.getString("number")));

				}
			}
			Object recCustomer = entry.get("reccustomer");
			if(recCustomer != null){
				recCustomer = this.importSupOrCusDataMap.get(((DynamicObject) recCustomer).getPkValue());
				DynamicObject recCustomerDy = (DynamicObject)recCustomer;
				Object recCustomerFunction = recCustomerDy.get("bizfunction");
				if(recCustomerFunction == null || !recCustomerFunction.toString().contains("1")){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("编码为“%1$s”的“订货客户”没有销售业务职能。", "BillTplImprotValidator_30",
											"scmc-im-opplugin", new Object[0]),
									recCustomerDy.getString("number")));

				}
			}
		}

	}

	/**
	 * 返回供应商或客户id集合
	 * @param invBill
	 * @param existBillFN
	 * @return
	 */
	private Set<Object> cacheSupplierOrCustomer(DynamicObject invBill, String existBillFN) {
		// For purchase-in, outsourcing purchase-in and purchase-receive bills, returns the header
		// and entry supplier IDs; for sales-out bills, the header and entry customer IDs. It sets
		// entityName to the matching base data entity. Any other entity yields an empty set and
		// leaves entityName unchanged.
		Set<Object> result = new HashSet<>(16);
		switch (existBillFN){
			case "im_ospurinbill":
			case "im_purinbill":
			case "im_purreceivebill":{
				Object headSupplier = invBill.get("supplier");
				if(headSupplier != null){
					result.add(((DynamicObject) headSupplier).getPkValue());
				}
				cacheEntry(invBill, result,true);
				entityName = "bd_supplier";
				break;
			}
			case "im_saloutbill":
			{
				Object headCustomer = invBill.get("customer");
				if(headCustomer != null){
					result.add(((DynamicObject) headCustomer).getPkValue());
				}
				cacheEntry(invBill, result,false);

				entityName = "bd_customer";
				break;
			}
		}

		return result;
	}

	/**
	 * When inBill is true, adds the provider, invoice and receive suppliers of every entry to
	 * result; when false, the paying, settlement and order customers. Because result is a set, an
	 * ID repeated across entries is kept once.
	 */
	private void cacheEntry(DynamicObject invBill, Set<Object> result, boolean inBill){
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for(DynamicObject entry: entries){
			if(inBill){
				//采购
				Object providerSupplier = entry.get("providersupplier");
				Object invoiceSupplier = entry.get("invoicesupplier");
				Object receiveSupplier = entry.get("receivesupplier");
				if(providerSupplier != null){
					result.add(((DynamicObject) providerSupplier).getPkValue());
				}
				if(invoiceSupplier != null){
					result.add(((DynamicObject) invoiceSupplier).getPkValue());
				}
				if(receiveSupplier != null){
					result.add(((DynamicObject) receiveSupplier).getPkValue());
				}
			}else{
				//销售
				Object payingCustomer = entry.get("payingcustomer");
				Object settleCustomer = entry.get("settlecustomer");
				Object recCustomer = entry.get("reccustomer");
				if(payingCustomer != null){
					result.add(((DynamicObject) payingCustomer).getPkValue());
				}
				if(settleCustomer != null){
					result.add(((DynamicObject) settleCustomer).getPkValue());
				}
				if(recCustomer != null){
					result.add(((DynamicObject) recCustomer).getPkValue());
				}
			}
		}
	}

	/**
	 * 校验供应商
	 *
	 * @param dataEntity
	 * @param invBill
	 */
	private void checkSupplier(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// Works like checkCustomer for purchase bills: the header supplier and each entry's
		// provider, invoice and receive supplier must carry their role's code in bizfunction. A
		// header supplier that was not loaded ends the method early.
		Object supplier = invBill.get("supplier");
		if(supplier == null){
			return;
		}
		supplier = this.importSupOrCusDataMap.get(((DynamicObject) supplier).getPkValue());
		if(supplier == null){
			return;
		}
		DynamicObject supplierDy = (DynamicObject)supplier;
		Object bizFunction = supplierDy.get("bizfunction");
		if(bizFunction == null || !bizFunction.toString().contains("4")){
			this.addErrorMessage(
					dataEntity,
					String.format(
							ResManager.loadKDString("编码为“%1$s”的“供货供应商”没有供货业务职能。", "BillTplImprotValidator_23",
									"scmc-im-opplugin", new Object[0]),
							supplierDy.getString("number")));

		}

		//分录  订货供应商采购 结算供应商开票 收款供应商收款
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
 		for(DynamicObject entry: entries){
			Object providerSupplier = entry.get("providersupplier");
			if(providerSupplier != null){
				providerSupplier = this.importSupOrCusDataMap.get(((DynamicObject) providerSupplier).getPkValue());
				DynamicObject providerSupplierDy = (DynamicObject)providerSupplier;
				Object providerSupplierFunction = providerSupplierDy.get("bizfunction");
				if(providerSupplierFunction == null || !providerSupplierFunction.toString().contains("1")){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("编码为“%1$s”的“订货供应商”没有采购业务职能。", "BillTplImprotValidator_24",
											"scmc-im-opplugin", new Object[0]),
									providerSupplierDy.getString("number")));

				}
			}
			Object invoiceSupplier = entry.get("invoicesupplier");
			if(invoiceSupplier != null){
				invoiceSupplier = this.importSupOrCusDataMap.get(((DynamicObject) invoiceSupplier).getPkValue());
				DynamicObject invoiceSupplierDy = (DynamicObject)invoiceSupplier;
				Object invoiceSupplierFunction = invoiceSupplierDy.get("bizfunction");
				if(invoiceSupplierFunction == null || !invoiceSupplierFunction.toString().contains("2")){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("编码为“%1$s”的“结算供应商”没有发票业务职能。", "BillTplImprotValidator_25",
											"scmc-im-opplugin", new Object[0]),
									invoiceSupplierDy.getString("number")));

				}
			}
			Object receiveSupplier = entry.get("receivesupplier");
			if(receiveSupplier != null){
				receiveSupplier = this.importSupOrCusDataMap.get(((DynamicObject) receiveSupplier).getPkValue());
				DynamicObject receiveSupplierDy = (DynamicObject)receiveSupplier;
				Object receiveSupplierFunction = receiveSupplierDy.get("bizfunction");
				if(receiveSupplierFunction == null || !receiveSupplierFunction.toString().contains("3")){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("编码为“%1$s”的“收款供应商”没有收款业务职能。", "BillTplImprotValidator_26",
											"scmc-im-opplugin", new Object[0]),
									receiveSupplierDy.getString("number")));

				}
			}
		}

	}

	/**
	 * 检验物料
	 *
	 * @param dataEntity
	 * @param invBill
	 */
	private void checkMaterial(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// For each entry it checks, in order, that the material is enabled, then that it is
		// audited. Failing either adds one message and skips the rest for that entry. The
		// outsourcing and farm checks add a message but let the loop continue to the next entry.
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		String existBillFN = invBill.getDataEntityType().getName();
		DynamicObject billType = (DynamicObject)invBill.get("billtype");
		for (DynamicObject entry : entries) {
			// 物料
			DynamicObject importMaterialInfo = entry.getDynamicObject("material");
			if (null == importMaterialInfo) {
				continue;
			}
			// 关联main物料
			DynamicObject masterMaterial = importMaterialInfo.getDynamicObject("masterid");
			if (null == masterMaterial) {
				continue;
			}
			// Entries without a material, without masterid, or whose master material was not
			// loaded are skipped without a message.
			DynamicObject material = (DynamicObject)importMaterialDataMap.get(masterMaterial.getPkValue());
			if (material == null) {
				continue;
			}
			if (!importBillEnableStatus.equals(material.get("enable"))) {
				this.addErrorMessage(
						dataEntity,
						IMStringUtils.append(
								ResManager.loadKDString("导入的单据物料‘", "BillTplImprotValidator_11", "scmc-im-opplugin",
										new Object[0]),
								new Object[] {material.get("number"), ResManager.loadKDString("’已禁用，请检查后重新导入。",
										"BillTplImprotValidator_5", "scmc-im-opplugin", new Object[0]) }));
				continue;
			}
			if (!ImportBillStatus.equals(material.get("status"))) {
				this.addErrorMessage(
						dataEntity,
						IMStringUtils.append(
								ResManager.loadKDString("导入的单据物料‘", "BillTplImprotValidator_11", "scmc-im-opplugin",
										new Object[0]),
								new Object[] { material.get("number"), ResManager.loadKDString("’未审核，请检查后重新导入。",
										"BillTplImprotValidator_15", "scmc-im-opplugin", new Object[0]) }));
				continue;
			}
			
			//校验可委外属性
			if("im_ospurinbill".equals(existBillFN)) {
				boolean enableoutsource = material.getBoolean("enableoutsource");
				if (!enableoutsource) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("只能导入可委外的物料。", "BillTplImprotValidator_22",
							"scmc-im-opplugin", new Object[0]));
				}
			}
			
			//校验农产品
			if ("im_purinbill".equals(existBillFN) || "im_purreceivebill".equals(existBillFN)) {
				// A bill with no bill type leaves number null, which matches neither farm number,
				// so the farm check is skipped.
				Object number = billType == null ? null : billType.get("number");
				if(FARMPURBILLTYPENUM.equals(number) || FARMPURRECBILLTYPENUM.equals(number)) {
					boolean farmproducts = material.getBoolean("farmproducts");
					if(!farmproducts) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("农产品单据类型仅允许录入农产品物料。‘", "BillTplImprotValidator_31",
								"scmc-im-opplugin", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * 表格缓存供应商
	 *
	 * @param invBill
	 * @param existBillFN
	 * @return
	 */
	private Set<Object> cacheSupplier(DynamicObject invBill, String existBillFN) {
		// Gathers the header supplier from getSupplier and each entry's owner from getOwner. These
		// are the IDs loaded into importSupplierDataMap and later resolved by
		// checkSupplierAndOwner.
		Set<Object> supplierIds = new HashSet<>(16);
		DynamicObject supplier = getSupplier(invBill, existBillFN);
		if (supplier != null) {
			supplierIds.add(supplier.getPkValue());
		}
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			DynamicObject owner = getOwner(entry, existBillFN);
			if (owner != null) {
				supplierIds.add(owner.getPkValue());
			}
		}
		return supplierIds;
	}

	/**
	 * Purchase-receive and purchase-in bills use the supplier field directly. Material requisition
	 * and requisition-out bills use supplyowner only when supplyownertype is bd_supplier. Any
	 * other entity returns null.
	 */
	private DynamicObject getSupplier(DynamicObject invBill, String existBillFN) {
		DynamicObject supplier = null;
		switch (existBillFN) {
		case "im_purreceivebill":
		case "im_purinbill": {
			supplier = invBill.getDynamicObject("supplier");
			break;
		}
		case "im_materialreqbill":
		case "im_materialreqoutbill": {
			String supplyOwnerType = invBill.getString("supplyownertype");
			if ("bd_supplier".equals(supplyOwnerType)) {
				supplier = invBill.getDynamicObject("supplyowner");
			}
			break;
		}
		default:
			break;
		}
		return supplier;
	}

	/**
	 * Outbound-style entities read outowner when outownertype is bd_supplier. Purchase bills and
	 * transfer applications read owner when ownertype is bd_supplier. Any other entity returns
	 * null.
	 */
	private DynamicObject getOwner(DynamicObject entry, String existBillFN) {
		DynamicObject owner = null;
		switch (existBillFN) {
		case "im_materialreqoutbill":
		case "im_saloutbill":
		case "im_otheroutbill":
		case "im_transdirbill": {
			String ownerType = entry.getString("outownertype");
			if ("bd_supplier".equals(ownerType)) {
				owner = entry.getDynamicObject("outowner");
			}
			break;
		}
		case "im_purreceivebill":
		case "im_purinbill":
		case "im_transapply": {
			String ownerType = entry.getString("ownertype");
			if ("bd_supplier".equals(ownerType)) {
				owner = entry.getDynamicObject("owner");
			}
			break;
		}

		default:
			break;
		}
		return owner;
	}

	// 单据类型： 业务类型，供应商，物料，行类型分批查询
	public static Map<Object, Object> queryDataByIds(Set<Object> importIdList, String importEntityName) {
		// Loads objects by ID in batches of at most MaxNum and merges them into one map. Fewer
		// than 512 IDs go in one call. With 512 or more, each full batch is flushed and then the
		// remainder: 1100 IDs load as 512, 512 and 76, and exactly 512 load as one batch with
		// nothing left over. An empty entity name sends batches to
		// BillTypeMaterialHelper.getLineTypeByBillType; any other name loads that entity through
		// loadFromCache.
		Map<Object, Object> queryDataMap = new HashMap<>(16);
		int size = importIdList.size();
		int MaxNum = 512;
		Set<Object> newIdList = new HashSet<>(16);
		if (size >= MaxNum) {
			for (Object pkVal : importIdList) {
				newIdList.add(pkVal);
				if (newIdList.size() == MaxNum) {
					if (importEntityName.equals("")) {
						List<Long> idList = getIdList(newIdList);
						queryDataMap.putAll(BillTypeMaterialHelper.getLineTypeByBillType(idList));
					} else {
						queryDataMap.putAll(BusinessDataServiceHelper.loadFromCache(newIdList.toArray(), importEntityName));
					}
					// The set is cleared after each flush, so the next batch starts empty in the
					// same set instance.
					newIdList.clear();
				}
			}
			if (!newIdList.isEmpty()) {
				if (importEntityName.equals("")) {
					List<Long> idList = getIdList(newIdList);
					queryDataMap.putAll(BillTypeMaterialHelper.getLineTypeByBillType(idList));
				} else {
					queryDataMap.putAll(BusinessDataServiceHelper.loadFromCache(newIdList.toArray(), importEntityName));
				}
			}
		} else {
			if (importEntityName.equals("")) {
				List<Long> idList = getIdList(importIdList);
				queryDataMap.putAll(BillTypeMaterialHelper.getLineTypeByBillType(idList));
			} else {
				queryDataMap.putAll(BusinessDataServiceHelper.loadFromCache(importIdList.toArray(), importEntityName));
			}
		}
		return queryDataMap;
	}

	// ID 转 Long
	private static List<Long> getIdList(Set<Object> importIdList) {
		// Casts each ID to Long; an ID of any other type throws ClassCastException, so the
		// line-type branch of queryDataByIds needs Long keys.
		List<Long> idList = new ArrayList<>(16);
		for (Object obj : importIdList) {
			idList.add((Long)obj);
		}
		return idList;
	}

	/**
	 * 校验业务类型、单据类型、行类型
	 *
	 * @param dataEntity
	 * @param invBill
	 * @param billType2BizTypesMap
	 */
	private void checkBizAndLineType(ExtendedDataEntity dataEntity, DynamicObject invBill,
			Map<Object, List<Object>> billType2BizTypesMap) {
		// Checks run in order: bill type, business type, their relation, then per-line rules. Each
		// bill-level failure, and the disabled, unrelated and VMI line failures, adds one message
		// and returns. The service-attribute mismatch adds a message and moves on to the next
		// line.
		String existBillFN = invBill.getDataEntityType().getName();
		// 单据类型
		DynamicObject importBillType = invBill.getDynamicObject("billtype");
		if (null == importBillType) {
			return;
		}
		DynamicObject billType = (DynamicObject)importBillTypeDataMap.get(importBillType.getPkValue());
		// A bill type that was not loaded passes both the enable and status checks through the
		// null guard, and so also skips the relation check.
		if (billType != null && !importBillEnableStatus.equals(billType.get("enable"))) {
			this.addErrorMessage(dataEntity,
					IMStringUtils.append(ResManager.loadKDString("导入的单据类型‘", "BillTplImprotValidator_14",
							"scmc-im-opplugin", new Object[0]),
							new Object[] { billType.get("number"), billType.get("name"),
									ResManager.loadKDString("’已禁用，请检查后重新导入。", "BillTplImprotValidator_5",
											"scmc-im-opplugin", new Object[0]) }));
			return;
		}
		if (billType != null && !ImportBillStatus.equals(billType.get("status"))) {
			this.addErrorMessage(dataEntity,
					IMStringUtils.append(ResManager.loadKDString("导入的单据类型‘", "BillTplImprotValidator_14",
							"scmc-im-opplugin", new Object[0]),
							new Object[] { billType.get("number"), billType.get("name"),
									ResManager.loadKDString("’未审核，请检查后重新导入。", "BillTplImprotValidator_15",
											"scmc-im-opplugin", new Object[0]) }));
			return;
		}
		// 业务类型
		DynamicObject importBizType = invBill.getDynamicObject("biztype");
		if (null == importBizType) {
			return;
		}
		// 业务类型存在ID
		DynamicObject bizType = (DynamicObject)importBizTypeDataMap.get(importBizType.getPkValue());
		if (bizType != null && !importBillEnableStatus.equals(bizType.get("enable"))) {
			this.addErrorMessage(dataEntity,
					IMStringUtils.append(ResManager.loadKDString("导入的单据业务类型‘", "BillTplImprotValidator_4",
							"scmc-im-opplugin", new Object[0]),
							new Object[] { bizType.get("number"), bizType.get("name"),
									ResManager.loadKDString("’已禁用，请检查后重新导入。", "BillTplImprotValidator_5",
											"scmc-im-opplugin", new Object[0]) }));
			return;
		}
		// billType2BizTypesMap holds the business type IDs related to each bill type, filled in
		// the first pass for every bill type seen there.
		if (bizType != null && billType != null
				&& !billType2BizTypesMap.get(billType.getPkValue()).contains(bizType.getPkValue())) {
			this.addErrorMessage(dataEntity,
					IMStringUtils.append(ResManager.loadKDString("导入的单据业务类型‘", "BillTplImprotValidator_4",
							"scmc-im-opplugin", new Object[0]),
							new Object[] { bizType.get("number"), bizType.get("name"),
									ResManager.loadKDString("’不是单据类型‘", "BillTplImprotValidator_6",
											"scmc-im-opplugin", new Object[0]),
									billType.get("number"), billType.get("name"),
									ResManager.loadKDString("’的关联业务类型，请检查后重新导入。",
											"BillTplImprotValidator_7", "scmc-im-opplugin", new Object[0]) }));
			return;
		}

		// 行类型
		if (lineTypeByBizTypeMap.isEmpty()) 
			return;
		// Line rules come from the LineTypeParam found under the business type's id. Without a
		// loaded business type, or without a parameter for it, the line checks are skipped.
		LineTypeParam lineTypeParam = bizType == null ? null : (LineTypeParam)lineTypeByBizTypeMap.get(bizType.getLong("id"));
		if (lineTypeParam == null) 
			return;
		// 所有行类型
		Set<Long> lineTypeIds = lineTypeParam.getLineTypeIds();
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			DynamicObject importLineType = entry.getDynamicObject("linetype");
			if (null == importLineType) {
				continue;
			}
			DynamicObject lineType = (DynamicObject)importLineTypeDataMap.get(importLineType.getPkValue());
			if (lineType != null && !importBillEnableStatus.equals(lineType.get("enable"))) {
				this.addErrorMessage(dataEntity, IMStringUtils.append(
						ResManager.loadKDString("导入的单据行类型‘", "BillTplImprotValidator_32", "scmc-im-opplugin", new Object[0]),
						new Object[] { lineType.get("number"), lineType.get("name"),
								ResManager.loadKDString("’已禁用，请检查后重新导入。", "BillTplImprotValidator_5",
										"scmc-im-opplugin", new Object[0]) }));
				return;
			}
			// A loaded line type must be one of lineTypeIds. bizType cannot be null here, because
			// lineTypeParam was found through it.
			if (lineType != null && !lineTypeIds.contains(lineType.getLong("id"))) {
				this.addErrorMessage(dataEntity, IMStringUtils.append(
						ResManager.loadKDString("导入的单据行类型‘", "BillTplImprotValidator_32", "scmc-im-opplugin", new Object[0]),
						new Object[] { lineType.get("number"), lineType.get("name"),
								ResManager.loadKDString("’不是业务类型‘", "BillTplImprotValidator_9",
										"scmc-im-opplugin", new Object[0]),
								bizType.get("number"), bizType.get("name"),
								ResManager.loadKDString("’的关联行类型，请检查后重新导入。", "BillTplImprotValidator_10",
										"scmc-im-opplugin", new Object[0]) }));
				return;
			}
			// 物料
			DynamicObject importMaterialInfo = entry.getDynamicObject("material");
			if (null == importMaterialInfo) {
				continue;
			}
			// 关联main物料
			DynamicObject masterMaterial = importMaterialInfo.getDynamicObject("masterid");
			if (null == masterMaterial) {
				continue;
			}
			DynamicObject material = (DynamicObject)importMaterialDataMap.get(masterMaterial.getPkValue());
			if (material == null) {
				continue;
			}
			
			// The VMI match applies only to these entity types; bizType is non-null here for the
			// same reason as above.
			if ("im_purreceivebill".equals(existBillFN) || "im_purinbill".equals(existBillFN) 
					|| "im_materialreqoutbill".equals(existBillFN) || "im_otheroutbill".equals(existBillFN)
					|| "im_saloutbill".equals(existBillFN) || "im_transdirbill".equals(existBillFN)
					|| "im_materialreqbill".equals(existBillFN) || "im_transapply".equals(existBillFN)) {
				// 物料未开启Vmi且biztype 的domain为6(vmi),则会报错.
				Object domain = bizType.get("domain");
				boolean enablevmi = material.getBoolean("enablevmi");
				if (!enablevmi && "6".equals(domain)) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("VMI业务类型与物料不匹配，请开启物料可VMI或使用正确的业务类型。", "BillTplImprotValidator_16",
									"scmc-im-opplugin", new Object[0]));
					return;
				}
			}
			
			// 物料业务属性与行类型业务属性
			DynamicObjectCollection serviceAttributes = material.getDynamicObjectCollection("serviceattribute");
			Set<Object> serviceAttributeList = new HashSet<>(serviceAttributes.size());
			for (DynamicObject serviceAttribute : serviceAttributes) {
				serviceAttributeList.add(serviceAttribute.get("fbasedataid_id"));
			}
			if (lineType != null && !serviceAttributeList
					.contains(lineType.getDynamicObject("serviceattribute").getPkValue())) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据物料‘", "BillTplImprotValidator_11",
								"scmc-im-opplugin", new Object[0]),
								new Object[] { material.get("number"),
										ResManager.loadKDString("’的业务属性与行类型‘", "BillTplImprotValidator_12",
												"scmc-im-opplugin", new Object[0]),
										lineType.get("number"), lineType.get("name"),
										ResManager.loadKDString("’的业务属性不相等，请检查后重新导入。",
												"BillTplImprotValidator_13", "scmc-im-opplugin", new Object[0]) }));
			}

		}
	}

	/**
	 * 物料未启用批号管理时,清空导入的批号
	 * @param billentry
	 * @param importMaterialInfo
	 */
	private void updateLotNum(DynamicObject billentry, DynamicObject importMaterialInfo) {
		// Mutates the imported entry: when the material's enablelot is false, lotnumber is set to
		// an empty string before any check reads the line.
		boolean enablelot = importMaterialInfo.getBoolean("enablelot");
		if (!enablelot) {
			billentry.set("lotnumber", "");
		}
	}

	/**
	 * 校验供应商信息（供应商与物料的信息）
	 * 
	 * @param dataEntity
	 * @param invBill
	 * @param existBillFN
	 */
	private void checkSupplierAndOwner(ExtendedDataEntity dataEntity, DynamicObject invBill, String existBillFN) {
		// 业务类型
		DynamicObject importBizType = invBill.getDynamicObject("biztype");
		// Applies only when the business type is loaded and its domain is the VMI value 6. In that
		// case the header supplier and each entry owner of supplier type must have enablevmi set,
		// and the first failure adds one message and returns.
		if (null == importBizType) {
			return;
		}
		// 业务类型存在ID
		DynamicObject bizType = (DynamicObject)importBizTypeDataMap.get(importBizType.getPkValue());
		if (null == bizType)
			return;
		Object domain = bizType.get("domain");
		if (!"6".equals(domain))
			return;
		// 供应商
		DynamicObject importSupplier = getSupplier(invBill, existBillFN);
		if (importSupplier != null) {
			DynamicObject supplier = (DynamicObject)importSupplierDataMap.get(importSupplier.getPkValue());
			// A header supplier missing from importSupplierDataMap ends the method, so entry
			// owners go unchecked; an unloaded entry owner likewise ends the loop.
			if (supplier == null) {
				return;
			}
			boolean enablevmi = supplier.getBoolean("enablevmi");
			if (!enablevmi) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("VMI业务类型与供应商不匹配，请开启供应商可VMI或使用正确的业务类型。", "BillTplImprotValidator_17",
								"scmc-im-opplugin", new Object[0]));
				return;
			}
		}
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			DynamicObject importOwner = getOwner(entry, existBillFN);
			if (importOwner != null) {
				DynamicObject owner = (DynamicObject)importSupplierDataMap.get(importOwner.getPkValue());
				if (owner == null) {
					return;
				}
				boolean enablevmi = owner.getBoolean("enablevmi");
				if (!enablevmi) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("VMI业务类型与供应商不匹配，请开启供应商可VMI或使用正确的业务类型。",
									"BillTplImprotValidator_17", "scmc-im-opplugin", new Object[0]));
					return;
				}
			}
		}

	}

	/**
	 * 校验生产日期和失效日期
	 * 
	 * @param dataEntity
	 * @param invBill
	 */
	private void checkProduceDateAndExpiryDate(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// Only initial-balance bills are checked. For each entry with a material,
		// ImptValidateHelper returns a result, and every non-blank message is added.
		String existBillFN = invBill.getDataEntityType().getName();
		if (!"im_initbill".equals(existBillFN)) {
			return;
		}
		DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject item : collect) {
			// 物料信息
			DynamicObject materialInfo = item.getDynamicObject("material");
			if (null == materialInfo) {
				continue;
			}
			ValidateResult result = ImptValidateHelper.checkProduceDateAndExpiryDate(item);
			// 校验结果信息
			String errMsg = result.getValResult();
			if (StringUtils.isNotBlank(errMsg)) {
				this.addErrorMessage(dataEntity, errMsg);
			}
		}
	}

	/**
	 * 校验调拨申请单组织，仓库，仓位
	 * 
	 * @param dataEntity
	 * @param invBill
	 * @param outWearhouseSet
	 * @param inWearhouseSet
	 */
	private void check4TransApplyLocation(ExtendedDataEntity dataEntity, DynamicObject invBill,
			Set<String> outWearhouseSet, Set<String> inWearhouseSet) {
		// Each line is checked twice: warehouse and location against its out organization and
		// outWearhouseSet, then inwarehouse and inlocation against its in organization and
		// inWearhouseSet.
		DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject item : collect) {
			// 调出组织
			DynamicObject outOrg = item.getDynamicObject("outorg");
			checkWareHouse(dataEntity, outOrg, item, outWearhouseSet, "warehouse", "location");
			// 调入组织
			DynamicObject inOrg = item.getDynamicObject("inorg");
			checkWareHouse(dataEntity, inOrg, item, inWearhouseSet, "inwarehouse", "inlocation");

		}
	}

	/**
	 * Uses the header org for every line, or bizorg for requisitions, matching the organization
	 * IDs used to build allWearhouseSet. Inspection bills also check their three extra warehouse
	 * and location pairs.
	 */
	public void check4Location(ExtendedDataEntity dataEntity, DynamicObject invBill, Set<String> allWearhouseSet) {

		// 组织从表头获取
		DynamicObject org = invBill.getDynamicObject("org");
		// 行
		DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
		String existBillFN = invBill.getDataEntityType().getName();
		if ("im_materialreqbill".equals(existBillFN)) {
			org = invBill.getDynamicObject("bizorg");
		}
		for (DynamicObject item : collect) {
			// 获取分录组织与仓库
			checkWareHouse(dataEntity, org, item, allWearhouseSet, "warehouse", "location");
			if ("im_invinspectbill".equals(existBillFN)) {
				checkWareHouse(dataEntity, org, item, allWearhouseSet, "outwarehouse", "outlocation");
				checkWareHouse(dataEntity, org, item, allWearhouseSet, "qualifiedwarehouse", "qualifiedlocation");
				checkWareHouse(dataEntity, org, item, allWearhouseSet, "unqualifiedwarehouse", "unqualifiedlocation");

			}
		}
	}

	// 校验仓库和仓位
	private void checkWareHouse(ExtendedDataEntity dataEntity, DynamicObject org, DynamicObject item,
			Set<String> wearhouseSet, String property, String locationProperty) {
		// Builds the key as org ID, underscore, warehouse ID, the same form getAllWareHouseSet
		// returns; org 100 and warehouse 200 give 100_200. An unmatched pair adds the not-set
		// message. Otherwise a filled location must sit in a warehouse with isopenlocation and
		// appear under that warehouse in whIdToLocationIdsMap.
		String existBillFN = dataEntity.getDataEntity().getDataEntityType().getName();
		DynamicObject wh = item.getDynamicObject(property);
		if (wh == null)
			return;
		String key = "";
		String orgName = "";
		if (org != null) {
			key = org.getPkValue() + "_" + wh.getPkValue();
			orgName = org.getString("name");
		}
		if (!wearhouseSet.contains(key)) {
			// 组织下未设置该仓库
			String whName = wh.getString("name");
			String content = CommonUtils
					.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(), new Object[] { orgName, whName });
			// For transfer applications the message is prefixed with the out label when property
			// is warehouse, and with the in label for any other property.
			if ("im_transapply".equals(existBillFN)) {
				if ("warehouse".equals(property)) {
					// 调出仓库
					content = IMStringUtils.append(ResManager.loadKDString("调出", "BillTplImprotValidator_18",
							"scmc-im-opplugin", new Object[0]), new Object[] { content });
				} else {
					// 调入仓库
					content = IMStringUtils.append(ResManager.loadKDString("调入", "BillTplImprotValidator_19",
							"scmc-im-opplugin", new Object[0]), new Object[] { content });
				}
			}
			this.addErrorMessage(dataEntity, content);
		} else {
			DynamicObject location = item.getDynamicObject(locationProperty);
			if (location != null) {
				// {0}仓库“{1}”未启用仓位管理,请检查后重新导入。
				if (!wh.getBoolean("isopenlocation")) {
					String content = ResManager.loadKDString("导入的单据", "BillTplImprotValidator_0",
							"scmc-im-opplugin", new Object[0]);
					content = addErrorContent(existBillFN, content, property);
					this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}仓库“{1}”未启用仓位管理,请检查后重新导入。",
							"BillTplImprotValidator_21", "scmc-im-opplugin", new Object[] {content,wh.getString("name") }));
				}else{
					// {0}仓库“{1}”不存在仓位“{2}”,请检查后重新导入。
					Long warehouseId = (Long) wh.getPkValue();
					Long locationId = (Long) location.getPkValue();
					boolean contain = whIdToLocationIdsMap.get(warehouseId) != null && whIdToLocationIdsMap.get(warehouseId).contains(locationId);
					if (!contain) {
						String content = ResManager.loadKDString("导入的单据", "BillTplImprotValidator_0",
								"scmc-im-opplugin", new Object[0]);
						content = addErrorContent(existBillFN, content, property);
						this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}仓库“{1}”不存在仓位“{2}”,请检查后重新导入。",
								"BillTplImprotValidator_33", "scmc-im-opplugin",
								new Object[] { content, wh.getString("name"), location.getString("name") }));
					}
				}
			}
		}
	}

	/**
	 * For transfer applications, appends the out or in label to content, using the same
	 * warehouse-versus-other rule as the not-set message; other entities get content back
	 * unchanged.
	 */
	private String addErrorContent(String existBillFN, String content, String property) {
		if ("im_transapply".equals(existBillFN)) {
			if ("warehouse".equals(property)) {
				content = IMStringUtils.append(content,
						new Object[] { ResManager.loadKDString("调出", "BillTplImprotValidator_18",
								"scmc-im-opplugin", new Object[0]) });
			} else {
				content = IMStringUtils.append(content,
						new Object[] { ResManager.loadKDString("调入", "BillTplImprotValidator_19",
								"scmc-im-opplugin", new Object[0]) });
			}
		}
		return content;
	}

	/**
	 * 
	 * @param orgIdList
	 * @param warehIdList
	 * @return 根据组织id和仓库id集合返回查询组织id_仓库id存在集合。
	 */
	// 查询组织和仓库之间唯一性,同时缓存仓库下的仓位
	private Set<String> getAllWareHouseSet(Set<Object> orgIdList, Set<Object> warehIdList) {
		// Queries enabled im_warehousesetup rows whose org and warehouse are both in the given
		// sets, and returns their org_warehouse keys. It then reads the location entries of those
		// warehouses from bd_warehouse into whIdToLocationIdsMap. That map is a field that is only
		// ever added to, so the second transfer-application call merges into the first.
		Set<String> result = new HashSet<>(orgIdList.size() * warehIdList.size());
		QFilter orgFilter = new QFilter("org", "in", orgIdList);
		QFilter warehouseFilter = new QFilter("warehouse", "in", warehIdList);
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		// 仓库信息
		DataSet ds =
				QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_warehousesetup", 
						"org,warehouse", new QFilter[] {orgFilter, warehouseFilter, enableFilter}, "");
		while (ds.hasNext()) {
			Row row = ds.next();
			// Keys built here from row strings must equal the keys checkWareHouse builds by
			// concatenating pk values as text.
			result.add(row.getString("org") + "_" + row.getString("warehouse"));
		}
		ds.close();

		// 关联仓位
		DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_warehouse", "id,entryentity.location", new QFilter("id", "in", warehIdList).toArray(), "");
		while (whDs.hasNext()) {
			Row wh = whDs.next();
			Long whId = wh.getLong("id");
			Long locationId = wh.getLong("entryentity.location");
			// Each row pairs one warehouse with one location entry; rows whose location is 0 add
			// nothing to the map.
			if (locationId != 0) {
				Set<Long> locationIds = whIdToLocationIdsMap.computeIfAbsent(whId, key -> new HashSet<>());
				locationIds.add(locationId);
			}
		}
		whDs.close();
		return result;
	}
}
