/*
 * Checks kit-sale outbound bills on submit, and only when the kit-sale application parameter is
 * on. A first pass over all non-virtual bills gathers the kit parent ids of whole-kit parent rows
 * together with their source bills. It then drops the ids whose delivery-notice or return-apply
 * source rows are flagged as inspected, and stores the remaining ids in a shared field. A second
 * pass, per bill, requires sales-order origin and filled parent ids. When both hold, it asks a
 * sales service to expand each parent's kit structure and compares the outbound child quantities
 * with the expected ones.
 */
package kd.scmc.im.validator.outbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

public class SalOutKitSubmitValidator extends AbstractValidator {

	/**
	 * Kit parent ids whose whole-kit completeness is still checked. validate must fill it before
	 * checkKit and getChildEntryBaseQty read it. It is left unchanged when no whole-kit parent row
	 * is found.
	 */
	private List<Long> kitCheckPidList = new ArrayList<Long>(16);


	/**
	 * Source bill types whose kit rows may be marked as inspected; getKitCheckPidList queries only
	 * these two.
	 */
	private static final String SM_DELIVERNOTICE = "sm_delivernotice";
	private static final String SM_RETURNAPPLY = "sm_returnapply";
	/**
	 * The only main bill type accepted for kit rows.
	 */
	private static final String SM_SALORDER = "sm_salorder";

	@Override
	public void validate() {

		// When the kit-sale parameter is off, the early return means no bill gets any kit error.
		boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
		if(!enableKitSale) {
			return;
		}

		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		List<Long> kitParentIds = new ArrayList<Long>(16);
		Map<String, List<Long>> inspectSrcBillMap = new HashMap<String, List<Long>>(16);

		// Fills both collections from every non-virtual bill at once, so the inspection lookup
		// below covers the whole batch with one query per qualifying source bill type.
		cacheKitParam(extendedDataEntities,kitParentIds, inspectSrcBillMap);

		if (!kitParentIds.isEmpty()) {
			// kitParentIds itself is returned after inspected ids are removed, so from here the
			// field and the local list are the same object.
			kitCheckPidList = getKitCheckPidList(inspectSrcBillMap, kitParentIds);
		}

		String mainBillEntity;

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			boolean isVirtualBill = dataEntity.getBoolean("isvirtualbill");
			//虚拟出库单不进行套件物料检查
			if (isVirtualBill) {
				continue;
			} else {
				DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");

				// Reset per bill. After the entry loop it holds the main bill type of the last kit
				// parent or child row. It stays null when the bill has no kit rows, and such a
				// bill goes straight to checkKit.
				mainBillEntity = null;

				Set<String> rows = new HashSet<String>(16);

				for (DynamicObject billEntry : billEntrys) {

					String productType = billEntry.getString("kitproducttype");

					boolean kitProduct = "kitparent".equals(productType) || "kitchild".equals(productType);

					if (kitProduct) {
						long pid = billEntry.getLong("kitpid");
						mainBillEntity = billEntry.getString("mainbillentity");
						// A zero kit parent id means the id was not carried from upstream. The
						// row's seq is collected so one message lists every such row, e.g. rows 2
						// and 5 give "2,5" in set order.
						if (pid == 0) {
							rows.add(billEntry.getString("seq"));
						}
					}
				}
				//套件业务，出库单来源必须为销售订单
				if(mainBillEntity != null && !SM_SALORDER.equals(mainBillEntity)) {
					// Wrong origin is reported first. Each bill then gets either this error, the
					// empty-id error, or the quantity checks.
					addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("单据“%1$s”的套件业务必须由销售订单发起，请检查物料明细行数据。",
									"SalOutKitSubmitValidator_0", "scmc-im-opplugin", new Object[] {}),
									dataEntity.getString("billno")));
				} else if (!rows.isEmpty()) {

					addErrorMessage(extendedDataEntity, String.format(ResManager
							.loadKDString("单据“%1$s”第%2$s行，套件物料的“父项产品行ID”字段不能为空，请配置转换规则从上游携带。",
									"SalOutKitSubmitValidator_1", "scmc-im-opplugin", new Object[] {}),
							dataEntity.getString("billno"), String.join(",", rows)));

				} else {
					checkKit(extendedDataEntity, billEntrys);
				}
			}
		}
	}

	/**
	 * For each whole-kit parent row still in kitCheckPidList, compares this bill's child
	 * quantities with the kit structure the sales service expands from the main bill. A parent row
	 * is reported when the count of stock-issuing children differs, or when any summed child base
	 * quantity differs.
	 */
	private void checkKit(ExtendedDataEntity extendedDataEntity,
						  DynamicObjectCollection billEntrys) {
		if(kitCheckPidList.isEmpty()) {
			return;
		}

		String billNo = extendedDataEntity.getBillNo();
		String checkKitMsg = ResManager.loadKDString(
				"单据“%1$s”第%2$s行，父项物料套件发货方式为成套，但子项未齐套，请检查数量。",
				"SalOutKitSubmitValidator_3", "scmc-im-opplugin", new Object[]{});
		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>(16);
		// Fills parameters with one request per whole-kit parent row and returns child base
		// quantities grouped by kit parent id. No requests means there is nothing to compare.
		Map<Long, Map<Long, BigDecimal>> childBaseQtyMap = getChildEntryBaseQty(billEntrys, parameters);
		if (parameters.isEmpty()) {
			return;
		}
		String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService",
				"expandKitStructure",
				new Object[]{parameters});
		// The service returns JSON keyed by main bill entry id, read as Long keys. Each value holds
		// a status and a child map keyed by child entry id as a string.
		Map<Long, Map<String, Object>> result = JSON.parseObject(expandKitStructures,
				new TypeReference<Map<Long, Map<String, Object>>>() {});

		for (DynamicObject billEntry : billEntrys) {

			String productType = billEntry.getString("kitproducttype");
			String transferModel = billEntry.getString("kittransfermodel");
			//套件模式为套件（kit）并且物料属性为父项（kitparent）
			if ("kit".equals(transferModel) && "kitparent".equals(productType)) {

				long kitParentPid = billEntry.getLong("kitpid");

				// Parent ids removed because of inspected source rows skip the check.
				if (!kitCheckPidList.contains(kitParentPid)) {
					continue;
				}
				long mainBillEntryId = billEntry.getLong("mainbillentryid");

				String seq = billEntry.getString("seq");

				Map<Long, BigDecimal> salOutChildBaseQtyMap = childBaseQtyMap.get(kitParentPid);
				// The service result is looked up by the parent row's main bill entry id, not by
				// its kit parent id.
				Map<String, Object> kitQtyPriceMap = result.get(mainBillEntryId);
				Object status = kitQtyPriceMap.get("status");
				// A failed expansion of this parent is not reported as an error; the row is just
				// skipped.
				if("FAIL".equals(status)) {
					continue;
				}
				Map<String, Map<String, Object>> childEntryQtyMap =
						(Map<String, Map<String, Object>>) kitQtyPriceMap.get("child");
				if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
					continue;
				}

				// Only children flagged storageOut are expected on the outbound bill, so only they
				// are counted.
				Set<String> childEntryIds = new HashSet<String>(16);
				for (Map.Entry<String, Map<String, Object>> childEntryQty : childEntryQtyMap.entrySet()) {
					String childEntryId = childEntryQty.getKey();
					Map<String, Object> childQtyMap = childEntryQty.getValue();
					Object storageOut = childQtyMap.get("storageOut");
					if (Boolean.TRUE.equals(storageOut)) {
						childEntryIds.add(childEntryId);
					}
				}
				Set<Long> salOutChildEntry = salOutChildBaseQtyMap.keySet();
				// Example: the service lists children A and B with storageOut true, but the bill
				// carries only A rows. 2 differs from 1, so the parent row is reported once.
				if (childEntryIds.size() != salOutChildEntry.size()) {
					addErrorMessage(extendedDataEntity, String.format(checkKitMsg, billNo, seq));
					continue;
				}
				for (Map.Entry<Long, BigDecimal> salOutChildBaseQtyEntry : salOutChildBaseQtyMap.entrySet()) {

					Long mainChildBillEntryId = salOutChildBaseQtyEntry.getKey();
					BigDecimal salOutChildBaseQty = salOutChildBaseQtyEntry.getValue();
					Map<String, Object> childQtyMap = childEntryQtyMap.get(String.valueOf(mainChildBillEntryId));
					BigDecimal salOrderBaseQty = (BigDecimal) childQtyMap.get("baseQty");
					// compareTo ignores scale, so 4 and 4.00 match. Example: child A expects 4,
					// and bill rows of 1.5 and 2.5 sum to 4, giving no error. Rows of 1.5 and 2
					// give 3.5 and one error, after which the remaining children are not checked.
					if (salOrderBaseQty.compareTo(salOutChildBaseQty) != 0) {
						addErrorMessage(extendedDataEntity, String.format(checkKitMsg, billNo, seq));
						break;
					}
				}

			}
		}
	}

	/**
	 * Walks the entries once. Rows whose kit parent id is in kitCheckPidList get a group keyed by
	 * that id, parent rows included, so each checked parent has a map, empty if it has no child
	 * rows. Whole-kit child rows add their base quantity under their main bill entry id. Whole-kit
	 * parent rows each add one request map.
	 */
	private Map<Long, Map<Long, BigDecimal>> getChildEntryBaseQty(DynamicObjectCollection billEntrys,
			List<Map<String, Object>> parameters) {
		Map<Long, Map<Long, BigDecimal>> childBaseQtyMap = new HashMap<Long, Map<Long, BigDecimal>>(16);
		for (DynamicObject billEntry : billEntrys) {

			String productType = billEntry.getString("kitproducttype");
			String transferModel = billEntry.getString("kittransfermodel");
			Long pid = billEntry.getLong("kitpid");

			if (kitCheckPidList.contains(pid)) {
				childBaseQtyMap.putIfAbsent(pid, new HashMap<Long, BigDecimal>(16));
				Map<Long, BigDecimal> baseQtyMap = childBaseQtyMap.get(pid);

				long mainBillEntryId = billEntry.getLong("mainbillentryid");
				BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
				if ("kitchild".equals(productType) && "kit".equals(transferModel)) {
					BigDecimal qty = baseQtyMap.get(mainBillEntryId);
					// Several outbound rows may point at the same main child entry; their base
					// quantities are summed, e.g. 1.5 + 2.5 = 4.
					if (qty == null) {
						baseQtyMap.put(mainBillEntryId, baseQty);
					} else {
						baseQtyMap.put(mainBillEntryId, qty.add(baseQty));
					}
				} else if ("kit".equals(transferModel) && "kitparent".equals(productType)) {
					String mainBillEntity = billEntry.getString("mainbillentity");
					Long mainBillId = billEntry.getLong("mainbillid");
					Map<String, Object> parameter = new HashMap<String, Object>(4);
					parameter.put("billEntity", mainBillEntity);
					parameter.put("billId", mainBillId);
					// The request sends the parent row's kit parent id as billEntryId, together
					// with the parent's base quantity.
					parameter.put("billEntryId", pid);
					parameter.put("baseQty", baseQty);
					parameters.add(parameter);
				}
			}
		}
		return childBaseQtyMap;
	}

	/**
	 * Collects, from non-virtual bills, the kit parent id of every whole-kit parent row. It groups
	 * the source bill ids of those rows by source bill type; ids may repeat across rows.
	 */
	private void cacheKitParam(ExtendedDataEntity[] extendedDataEntities, List<Long> kitParentIds,
							   Map<String, List<Long>> inspectSrcBillMap) {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			boolean isVirtualBill = dataEntity.getBoolean("isvirtualbill");
			//虚拟出库单不进行套件物料检查
			if (isVirtualBill) {
				continue;
			}

			DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");


			for (DynamicObject billEntry : billEntrys) {
				String productType = billEntry.getString("kitproducttype");
				String transferModel = billEntry.getString("kittransfermodel");

				if("kit".equals(transferModel) && "kitparent".equals(productType)) {

					long parentPid = billEntry.getLong("kitpid");

					kitParentIds.add(parentPid);

					String srcBillEntity = billEntry.getString("srcbillentity");
					long srcBillId = billEntry.getLong("srcbillid");

					inspectSrcBillMap.putIfAbsent(srcBillEntity,new ArrayList<Long>(16));
					inspectSrcBillMap.get(srcBillEntity).add(srcBillId);
				}
			}
		}

	}

	/**
	 * Lets KitManagementHelper narrow the source bills. For delivery notices and return
	 * applications, it then queries entries whose kit parent id is in the list and whose
	 * inspection flag is 1, and removes those ids. Other source types leave the list untouched.
	 * The list passed in is modified and returned.
	 */
	private List<Long> getKitCheckPidList(Map<String, List<Long>> inspectSrcBillMap, List<Long> kitParentIds) {

		Map<String, List<Long>> reCheckInspectBillMap = KitManagementHelper.reCheckInspectBill(inspectSrcBillMap);

		for (Map.Entry<String, List<Long>> inspectSrcEntry : reCheckInspectBillMap.entrySet()) {
			String srcBillEntity = inspectSrcEntry.getKey();
			if(!SM_DELIVERNOTICE.equals(srcBillEntity) && !SM_RETURNAPPLY.equals(srcBillEntity)) {
				continue;
			}
			List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();

			QFilter qFilter = new QFilter("id", "in",inspectSrcBillIds)
					.and("billentry.kitpid", "in", kitParentIds)
					.and("billentry.isinspect", "=","1");

			DataSet noCheckKitData = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillEntity,
					"billentry.kitpid, billentry.isinspect",
					qFilter.toArray(), null);

			for (Row noCheckKitRow : noCheckKitData) {
				Long noCheckPid = noCheckKitRow.getLong("billentry.kitpid");
				kitParentIds.remove(noCheckPid);
			}
			// Closes each DataSet after its rows are read, before the next source type is queried.
			noCheckKitData.close();
		}
		return kitParentIds;
	}

}
