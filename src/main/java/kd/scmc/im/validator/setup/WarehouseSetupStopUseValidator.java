/*
 * Blocks stopping use of warehouse setup rows while the warehouse is still in use. validate first
 * turns the selected rows into "orgId,warehouseId" keys, such as "100,7", which map to the row and
 * to the warehouse name; rows whose start status is "A" are rejected and left out. It then builds
 * OR filters over the same pairs and queries three sources: the setup table for initialized rows,
 * the balance table for nonzero quantities, and several kinds of inventory bills. Each query
 * returns a set of keys, and addErrorMsg maps each key back to its selected row to attach a fatal
 * error. buildOrgWarehouseEntityMap must run before any of this, because the error lookups and the
 * bill filters all read the two maps it fills.
 */
package kd.scmc.im.validator.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balance.BalanceUpdateHandle;

public class WarehouseSetupStopUseValidator extends AbstractValidator {

	/**
	 * Entry-level field paths, used both in select lists and in filters; row values are also read
	 * back under these same paths.
	 */
	private static final String BILLENTRY_WAREHOUSE = "billentry.warehouse";
	/**
	 * Warehouse on the after-entity sub-entry, which only the assembly, disassembly and adjust
	 * bill queries select.
	 */
	private static final String BILLENTRY_AFTERENTITY_WAREHOUSE = "billentry.afterentity.warehouse1";
	private static final String BILLENTRY_OUTWAREHOUSE = "billentry.outwarehouse";
	private static final String OUTORG = "outorg";
	/**
	 * Not queried as an entity; it selects the branch that checks a fixed list of general
	 * inventory bills.
	 */
	private static final String IM_OTHERBILLS = "im_otherbills";
	/**
	 * Replaced on each validate call; keys are built from the row's org and warehouse ids, e.g.
	 * org 100 and warehouse 7 give "100,7".
	 */
	private Map<String /* org,warehouse */, ExtendedDataEntity> orgWarehouseEntityMap = new HashMap<>(64);
	/**
	 * Same keys as orgWarehouseEntityMap, filled alongside it; addErrorMsg reads the name from
	 * here for the message text.
	 */
	private Map<String /* org,warehouse */, String /* warehouseName */> orgWarehouseNameMap = new HashMap<>(64);

	@Override
	public void validate() {

		// 构建现存组织仓库实体集合
		orgWarehouseEntityMap = buildOrgWarehouseEntityMap();

		// 验证单据-已初始化状态
		QFilter orgWarehouseInitStatusFilter = buildBillQFilter(true);

		// buildBillQFilter applies the same start-status test as the map builder, so the filter is
		// null only when every selected row has status "A" (each has already received an error)
		// and no query runs.
		if (orgWarehouseInitStatusFilter != null) {
			Set<String> initStatusOrgWarehouseKeySet = validateOrgWarehouseInitStatus("im_warehousesetup",
					orgWarehouseInitStatusFilter);
			if (!initStatusOrgWarehouseKeySet.isEmpty()) {
				ExtendedDataEntity errorDataEntity = null;
				for (String initStatusOrgWarehouseKey : initStatusOrgWarehouseKeySet) {
					// Keys come from setup rows that matched a filter built from the selected
					// pairs, so the lookup resolves to the selected row with that pair.
					errorDataEntity = orgWarehouseEntityMap.get(initStatusOrgWarehouseKey);
					// Fatal, unlike the error given for start status "A", so the operation cannot
					// go ahead for this row.
					addFatalErrorMessage(errorDataEntity, ResManager.loadKDString("已初始化的仓库不允许反启用。",
							"WarehouseSetupStopUseValidator_2", "scmc-im-opplugin", new Object[0]));
				}
			}
		}

		// 验证单据,构造通用过滤条件
		String tip = "";
		Set<String> invBalanceKeySet = null;
		// Same pairs as the first filter, without the initstatus = "B" condition, shared by the
		// balance and bill checks.
		QFilter invBalanceAndCloseFilter = buildBillQFilter(false);

		if (invBalanceAndCloseFilter != null) {
			// 验证单据-库存余额
			QFilter invBalanceFilter = new QFilter("endqty", "!=", 0);
			invBalanceFilter.or("endbaseqty", "!=", 0);
			invBalanceFilter.or("endqty2nd", "!=", 0);
			invBalanceFilter.and(invBalanceAndCloseFilter);

			// 启用新期间余额时改查期间余额表
			String entityInvbalance = "im_invbalance";
			// In new period balance mode both the entity and the quantity field names change, so
			// the filter is rebuilt rather than reused.
			if (BalanceUpdateHandle.isNewPeriodBal()) {
				entityInvbalance = "im_inv_periodbalance";
				invBalanceFilter = new QFilter("qty_bal", "!=", 0);
				invBalanceFilter.or("baseqty_bal", "!=", 0);
				invBalanceFilter.or("qty2nd_bal", "!=", 0);
				invBalanceFilter.and(invBalanceAndCloseFilter);
			}

			// Yields one key per distinct pair with a nonzero balance, however many balance rows
			// that pair has.
			invBalanceKeySet = validateBill(entityInvbalance, invBalanceFilter);

			if (!invBalanceKeySet.isEmpty()) {
				tip = ResManager.loadKDString("存在余额记录。", "WarehouseSetupStopUseValidator_18", "scmc-im-opplugin",
						new Object[0]);
				addErrorMsg(tip, invBalanceKeySet);
			}

			// 验证单据-业务单据
			Set<String> orgWarehouseKeySet = orgWarehouseEntityMap.keySet();

			// The key set is non-empty here, since a non-null pair filter needs at least one row
			// without status "A"; an unknown bill name would give a null filter and skip that
			// query.
			QFilter transdirbillQFilter = buildBusinessBillQFilter("im_transdirbill", orgWarehouseKeySet);
			QFilter assembbillQFilter = buildBusinessBillQFilter("im_assembbill", orgWarehouseKeySet);
			QFilter adjustbillQFilter = buildBusinessBillQFilter("im_adjustbill", orgWarehouseKeySet);
			QFilter disassbillQFilter = buildBusinessBillQFilter("im_disassemblebill", orgWarehouseKeySet);
			QFilter otherbillsQFilter = buildBusinessBillQFilter(IM_OTHERBILLS, orgWarehouseKeySet);

			Set<String> transdirbillKeySet = null;
			Set<String> assembbillKeySet = null;
			Set<String> adjustbillKeySet = null;
			Set<String> disassembbillKeySet = null;

			if (transdirbillQFilter != null) {
				transdirbillKeySet = validateBusinessBills("im_transdirbill", transdirbillQFilter);
			}
			if (assembbillQFilter != null) {
				assembbillKeySet = validateBusinessBills("im_assembbill", assembbillQFilter);
			}
			if (adjustbillQFilter != null) {
				adjustbillKeySet = validateBusinessBills("im_adjustbill", adjustbillQFilter);
			}
			if (disassbillQFilter != null) {
				disassembbillKeySet = validateBusinessBills("im_disassemblebill", disassbillQFilter);
			}
			// Errors for the general bill types are attached inside getGeneralBillsViladateResult,
			// so no key set is kept here.
			if (otherbillsQFilter != null) {
				validateBusinessBills(IM_OTHERBILLS, otherbillsQFilter);
			}
			// Errors for the four special bill types are added only after every query has run, in
			// this order; a pair found in several types gets one error per type.
			if (null != transdirbillKeySet && !transdirbillKeySet.isEmpty()) {
				tip = ResManager.loadKDString("存在关联的“直接调拨单”。", "WarehouseSetupStopUseValidator_4",
						"scmc-im-opplugin", new Object[0]);
				addErrorMsg(tip, transdirbillKeySet);
			}
			if (null != assembbillKeySet && !assembbillKeySet.isEmpty()) {
				tip = ResManager.loadKDString("存在关联的“组装单”。", "WarehouseSetupStopUseValidator_5", "scmc-im-opplugin",
						new Object[0]);
				addErrorMsg(tip, assembbillKeySet);
			}
			if (null != disassembbillKeySet && !disassembbillKeySet.isEmpty()) {
				tip = ResManager.loadKDString("存在关联的“拆卸单”。", "WarehouseSetupStopUseValidator_7", "scmc-im-opplugin",
						new Object[0]);
				addErrorMsg(tip, disassembbillKeySet);
			}
			if (null != adjustbillKeySet && !adjustbillKeySet.isEmpty()) {
				tip = ResManager.loadKDString("存在关联的“形态转换单”。", "WarehouseSetupStopUseValidator_6",
						"scmc-im-opplugin", new Object[0]);
				addErrorMsg(tip, adjustbillKeySet);
			}
		}
	}

	/**
	 * 添加仓库级错误提示信息
	 *
	 * @param msg
	 * @param errorBillKeySet
	 */
	private void addErrorMsg(String msg, Set<String> errorBillKeySet) {
		ExtendedDataEntity errorDataEntity = null;
		String warehouseName = null;
		// A query can return pairs that were not selected, such as the counterpart side of a
		// transfer or the after-entity warehouse of an assembly bill; those keys have no row in
		// the map and are skipped.
		for (String errorBillKey : errorBillKeySet) {
			errorDataEntity = orgWarehouseEntityMap.get(errorBillKey);
			warehouseName = orgWarehouseNameMap.get(errorBillKey);
			if (errorDataEntity == null) {
				continue;
			}
			// The warehouse name fills %1$s and the reason passed in by the caller fills %2$s.
			addFatalErrorMessage(errorDataEntity,
					String.format(ResManager.loadKDString("仓库“%1$s”反启用失败，%2$s",
							"WarehouseSetupStopUseValidator_3", "scmc-im-opplugin", new Object[0]), warehouseName, msg));
		}
	}

	/**
	 * 验证余额单据
	 *
	 * @param entityName
	 * @param qFilter
	 * @return
	 */
	private Set<String> validateBill(String entityName, QFilter qFilter) {

		Set<String> orgWarehouseKeySet = new HashSet<>();

		// Only org and warehouse are read; several balance rows for one pair, e.g. different
		// materials in "100,7", collapse into one key.
		String selectProperties = "org,warehouse";
		DynamicObjectCollection balanceObjs = QueryServiceHelper.query(entityName, selectProperties,
				qFilter.toArray());
		if (balanceObjs != null && balanceObjs.size() > 0) {
			String orgId = null;
			String warehouseId = null;
			String orgWarehouseKey = null;
			for (DynamicObject balanceObj : balanceObjs) {
				orgId = balanceObj.getLong("org") + "";
				warehouseId = balanceObj.getLong("warehouse") + "";

				if (orgId != null && warehouseId != null) {
					orgWarehouseKey = orgId + "," + warehouseId;
					orgWarehouseKeySet.add(orgWarehouseKey);
				}
			}
		}
		return orgWarehouseKeySet;
	}

	/**
	 * 验证业务单据
	 *
	 * @param billType
	 * @param billQFilter
	 * @return
	 */
	private Set<String> validateBusinessBills(String billType, QFilter billQFilter) {
		Set<String> orgWarehouseKeyUnionSet = new HashSet<>();

		// A bill type not listed here returns an empty set.
		switch (billType) {
		case "im_transdirbill":
			// 直接调拨
			Set<String> transdirOrgWarehouseKeySet = validateBusinessBill("im_transdirbill", billQFilter);
			if (!transdirOrgWarehouseKeySet.isEmpty()) {
				orgWarehouseKeyUnionSet.addAll(transdirOrgWarehouseKeySet);
			}
			break;
		case "im_assembbill":// 组装单
		case "im_disassemblebill": // 拆卸单
		case "im_adjustbill": // 形态转换单
			Set<String> orgWarehouseKeySet = validateBusinessBill(billType, billQFilter);
			if (!orgWarehouseKeySet.isEmpty()) {
				orgWarehouseKeyUnionSet.addAll(orgWarehouseKeySet);
			}
			break;
		// This branch leaves the returned set empty because the callee reports its errors itself.
		case IM_OTHERBILLS:
			getGeneralBillsViladateResult(billQFilter);
			break;
		}
		return orgWarehouseKeyUnionSet;
	}
	/**
	 * 获取通用单据处理结果
	 *
	 * @param billQFilter
	 * @return
	 */
	private Set<String> getGeneralBillsViladateResult(QFilter billQFilter) {

		// Runs the same entry-warehouse filter against eleven bill entities; none of them is a
		// special case in validateBusinessBill, so each goes through validateGeneralBusinessBills,
		// reading billentry.warehouse. Errors are attached per bill type below, and the returned
		// set stays empty.
		Set<String> orgWarehouseKeyUnionSet = new HashSet<>();

		// 采购入库
		Set<String> purOrgWarehouseKeySet = validateBusinessBill("im_purinbill", billQFilter);

		// 其他入库
		Set<String> otherOrgWarehouseKeySet = validateBusinessBill("im_otherinbill", billQFilter);

		// 生产入库
		Set<String> proOrgWarehouseKeySet = validateBusinessBill("im_productinbill", billQFilter);

		// 采购收货
		Set<String> purreceiveOrgWarehouseKeySet = validateBusinessBill("im_purreceivebill", billQFilter);

		// 分步调出
		Set<String> transoutOrgWarehouseKeySet = validateBusinessBill("im_transoutbill", billQFilter);

		// 分步调入
		Set<String> transInOrgWarehouseKeySet = validateBusinessBill("im_transinbill", billQFilter);

		// 销售出库
		Set<String> saleOutOrgWarehouseKeySet = validateBusinessBill("im_saloutbill", billQFilter);

		// 领料出库
		Set<String> materialOrgWarehouseKeySet = validateBusinessBill("im_materialreqoutbill", billQFilter);

		// 初始库存单
		Set<String> initOrgWarehouseKeySet = validateBusinessBill("im_initbill", billQFilter);

		// 其他出库
		Set<String> otherOutOrgWarehouseKeySet = validateBusinessBill("im_otheroutbill", billQFilter);

		// 仓位移动单
		Set<String> locationtransWarehouseKeySet = validateBusinessBill("im_locationtransfer", billQFilter);

		// Each non-empty set adds its own reason, so a pair used by both purchase-in and sales-out
		// bills gets two errors.
		String tip = "";

		if (!purOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“采购入库单”。", "WarehouseSetupStopUseValidator_8", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, purOrgWarehouseKeySet);
		}
		if (!otherOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“其他入库单”。", "WarehouseSetupStopUseValidator_9", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, otherOrgWarehouseKeySet);
		}
		if (!proOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“生产入库单”。", "WarehouseSetupStopUseValidator_10", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, proOrgWarehouseKeySet);
		}
		if (!purreceiveOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“采购收货单”。", "WarehouseSetupStopUseValidator_11", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, purreceiveOrgWarehouseKeySet);
		}
		if (!transoutOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“分步调出单”。", "WarehouseSetupStopUseValidator_12", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, transoutOrgWarehouseKeySet);
		}
		if (!transInOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“分步调入单”。", "WarehouseSetupStopUseValidator_13", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, transInOrgWarehouseKeySet);
		}
		if (!saleOutOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“销售出库单”。", "WarehouseSetupStopUseValidator_14", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, saleOutOrgWarehouseKeySet);
		}
		if (!materialOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“领料出库单”。", "WarehouseSetupStopUseValidator_19", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, materialOrgWarehouseKeySet);
		}
		if (!initOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“初始库存单”。", "WarehouseSetupStopUseValidator_15", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, initOrgWarehouseKeySet);
		}
		if (!otherOutOrgWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“其他出库单”。", "WarehouseSetupStopUseValidator_16", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, otherOutOrgWarehouseKeySet);
		}
		if (!locationtransWarehouseKeySet.isEmpty()) {
			tip = ResManager.loadKDString("存在关联的“仓位移动单”。", "WarehouseSetupStopUseValidator_17", "scmc-im-opplugin",
					new Object[0]);
			addErrorMsg(tip, locationtransWarehouseKeySet);
		}

		return orgWarehouseKeyUnionSet;
	}

	/**
	 * 验证业务单据
	 *
	 * @param billEntityName
	 * @param billQFilter
	 * @return
	 */
	private Set<String> validateBusinessBill(String billEntityName, QFilter billQFilter) {
		Set<String> orgWarehouseKeySet = new HashSet<>();
		// Transfer and assembly-type bills are matched on two warehouse columns; all other
		// entities fall to the default, which reads only the entry warehouse.
		switch (billEntityName) {
		case "im_transdirbill":
			// 直接调拨单
			Set<String> transdirbillKeySet = validateTransdirbill(billEntityName, billQFilter);
			if (!transdirbillKeySet.isEmpty()) {
				orgWarehouseKeySet.addAll(transdirbillKeySet);
			}
			break;
		case "im_disassemblebill": // 拆卸单
		case "im_assembbill":// 组装单
		case "im_adjustbill": // 形态转换单
			Set<String> adjustbillKeySet = validateAssembAdjstbill(billEntityName, billQFilter);
			if (!adjustbillKeySet.isEmpty()) {
				orgWarehouseKeySet.addAll(adjustbillKeySet);
			}
			break;
		default:// 通用业务单据
			Set<String> generalBusinessBillKeySet = validateGeneralBusinessBills(billEntityName, billQFilter,
					false);
			if (!generalBusinessBillKeySet.isEmpty()) {
				orgWarehouseKeySet.addAll(generalBusinessBillKeySet);
			}
			break;
		}
		return orgWarehouseKeySet;
	}

	/**
	 * 验证通用业务单据（默认仓库）
	 *
	 * @param billEntityName
	 * @param billQFilter
	 * @param isValidateInitStatus
	 * @return
	 */
	private Set<String> validateGeneralBusinessBills(String billEntityName, QFilter billQFilter,
			boolean isValidateInitStatus) {
		Set<String> orgWarehouseKeySet = new HashSet<>();
		String selectProperties = null;
		String warehouse = null;
		// True only for the setup-table check, whose warehouse is a header field; bills keep
		// theirs on the entry.
		if (isValidateInitStatus) {
			warehouse = "warehouse";
			selectProperties = "org," + warehouse;
		} else {
			warehouse = BILLENTRY_WAREHOUSE;
			selectProperties = "org," + warehouse;

		}
		// Grouping by org and the warehouse field gives one row per distinct pair before any rows
		// reach Java, e.g. entries (100,7), (100,7), (100,8) give keys "100,7" and "100,8".
		ORM orm = new ORMImpl();
		// 通过orm查询实体数据，按组织、仓库分组
		GroupbyDataSet groupbyDataSet = orm.queryDataSet(this.getClass().getName(), billEntityName, selectProperties,
				billQFilter.toArray()).groupBy(new String[] { "org", warehouse });
		DataSet dataSet = groupbyDataSet.finish();
		// The DataSet is closed in finally, so it is released even if reading a row throws.
		try {
			String billOrgId = null;
			String billWarehouseId = null;
			String billOrgWarehouseKey = null;

			for (Row row : dataSet) {
				billOrgId = row.getLong("org") + "";
				// Read under the same field name that was grouped on, "warehouse" or
				// "billentry.warehouse".
				billWarehouseId = row.getLong(warehouse) + "";

				billOrgWarehouseKey = billOrgId + "," + billWarehouseId;
				orgWarehouseKeySet.add(billOrgWarehouseKey);
			}
		} finally {
			dataSet.close();
		}
		return orgWarehouseKeySet;
	}

	/**
	 * 形态转换、组装、拆卸单据
	 *
	 * @param billEntityName
	 * @param billQFilter
	 * @return
	 */
	private Set<String> validateAssembAdjstbill(String billEntityName, QFilter billQFilter) {
		Set<String> orgWarehouseKeySet = new HashSet<>();

		String selectProperties = "org,billentry.warehouse,billentry.afterentity.warehouse1";
		DynamicObjectCollection billObjs = QueryServiceHelper.query(billEntityName, selectProperties,
				billQFilter.toArray());
		// An empty or null result leaves the set empty, and the caller then adds no error.
		if (billObjs != null && billObjs.size() > 0) {
			String billOrgId = null;
			String billWarehouseId = null;
			String billNextWarehouseId = null;
			String billOrgWarehouseKey = null;
			String billNextOrgWarehouseKey = null;
			// Each row adds two keys that share the header org, e.g. org 100, warehouse 7 and
			// after-entity warehouse 9 give "100,7" and "100,9".
			for (DynamicObject billObj : billObjs) {
				billOrgId = billObj.getLong("org") + "";
				billWarehouseId = billObj.getLong(BILLENTRY_WAREHOUSE) + "";
				billNextWarehouseId = billObj.getLong(BILLENTRY_AFTERENTITY_WAREHOUSE) + "";

				billOrgWarehouseKey = billOrgId + "," + billWarehouseId;
				billNextOrgWarehouseKey = billOrgId + "," + billNextWarehouseId;
				orgWarehouseKeySet.add(billOrgWarehouseKey);
				orgWarehouseKeySet.add(billNextOrgWarehouseKey);
			}
		}
		return orgWarehouseKeySet;
	}

	/**
	 * 验证直接调拨单
	 *
	 * @param billEntityName
	 * @param billQFilter
	 * @return
	 */
	private Set<String> validateTransdirbill(String billEntityName, QFilter billQFilter) {
		Set<String> orgWarehouseKeySet = new HashSet<>();
		String selectProperties = "org,outorg,billentry.warehouse,billentry.outwarehouse";
		DynamicObjectCollection billObjs = QueryServiceHelper.query(billEntityName, selectProperties,
				billQFilter.toArray());
		if (billObjs != null && billObjs.size() > 0) {
			String billOrgId = null;
			String billWarehouseId = null;
			String billOutOrgId = null;
			String billOutWarehouseId = null;
			String billOrgWarehouseKey = null;
			String billOutOrgWarehouseKey = null;
			// The receiving side pairs org with the entry warehouse, and the sending side pairs
			// outorg with the entry outwarehouse, e.g. "100,7" and "200,3".
			for (DynamicObject billObj : billObjs) {
				billOrgId = billObj.getLong("org") + "";
				billWarehouseId = billObj.getLong(BILLENTRY_WAREHOUSE) + "";
				billOutOrgId = billObj.getLong(OUTORG) + "";
				billOutWarehouseId = billObj.getLong(BILLENTRY_OUTWAREHOUSE) + "";

				billOrgWarehouseKey = billOrgId + "," + billWarehouseId;
				billOutOrgWarehouseKey = billOutOrgId + "," + billOutWarehouseId;
				orgWarehouseKeySet.add(billOrgWarehouseKey);
				orgWarehouseKeySet.add(billOutOrgWarehouseKey);
			}
		}
		return orgWarehouseKeySet;
	}

	/**
	 * 验证组织及仓库的初始化状态
	 *
	 * @param billEntityName
	 * @param billQFilter
	 * @return
	 */
	private Set<String> validateOrgWarehouseInitStatus(String billEntityName, QFilter billQFilter) {
		// 初始化仓库单据orm封装查询,此处区分与其他单据，传入warehouse而不是billentry.warehouse
		return validateGeneralBusinessBills(billEntityName, billQFilter, true);
	}

	/**
	 * 构建请求实体
	 *
	 * @return
	 */
	private Map<String, ExtendedDataEntity> buildOrgWarehouseEntityMap() {
		Map<String, ExtendedDataEntity> orgWarehouseEntityMap = new HashMap<>();

		ExtendedDataEntity[] rowDataEntitys = this.getDataEntities();
		Long orgPkId = null; // 组织主键
		Long warehousePkId = null;// 仓库主键

		String warehouseName = null;

		DynamicObject orgWarehouseObj = null;// 组织仓库对象
		// Iterates over all selected rows; rows are classified here by start status before any
		// query runs.
		for (ExtendedDataEntity rowDataEntity : rowDataEntitys) {
			orgWarehouseObj = rowDataEntity.getDataEntity();
			// The org is read before the status check, so every row, including "A" rows, must
			// carry an org.
			orgPkId = orgWarehouseObj.getDynamicObject("org").getLong("id");
			String startstatus = orgWarehouseObj.getString("startstatus");
			// Rows with start status "A" get a non-fatal error and stay out of both maps, so none
			// of the later queries or errors concern them.
			if ("A".equals(startstatus)) {
				addErrorMessage(rowDataEntity, ResManager.loadKDString("选择记录包含未启用状态，不允许反启用。",
						"WarehouseSetupStopUseValidator_1", "scmc-im-opplugin", new Object[0]));
			} else {
				warehousePkId = orgWarehouseObj.getDynamicObject("warehouse").getLong("id");
				warehouseName = orgWarehouseObj.getDynamicObject("warehouse").getString("name");
				// Uses the same "orgId,warehouseId" format that the filter builders split at the
				// first comma; if two rows share a pair, the later one replaces the earlier in
				// both maps and receives the errors.
				String orgWarehouseKey = orgPkId + "," + warehousePkId;
				orgWarehouseEntityMap.put(orgWarehouseKey, rowDataEntity);
				this.orgWarehouseNameMap.put(orgWarehouseKey, warehouseName);
			}
		}
		return orgWarehouseEntityMap;
	}

	/**
	 * 构建通用单据过滤条件(按单据头组织、仓库)
	 *
	 * @param isValidateInitStatus
	 * @return
	 */
	private QFilter buildBillQFilter(boolean isValidateInitStatus) {

		ExtendedDataEntity[] rowDataEntitys = this.getDataEntities();
		Long orgPkId = null; // 组织主键
		Long warehousePkId = null;// 仓库主键

		DynamicObject orgWarehouseObj = null;// 组织仓库对象
		QFilter billQFilter = null;
		QFilter orgWarehouseWFilter = null;

		for (ExtendedDataEntity rowDataEntity : rowDataEntitys) {
			orgWarehouseObj = rowDataEntity.getDataEntity();
			orgPkId = orgWarehouseObj.getDynamicObject("org").getLong("id");
			String startstatus = orgWarehouseObj.getString("startstatus");
			// Uses the same test as buildOrgWarehouseEntityMap, which keeps this filter and the
			// map's keys to the same pairs.
			if (!"A".equals(startstatus)) {
				warehousePkId = orgWarehouseObj.getDynamicObject("warehouse").getLong("id");
				orgWarehouseWFilter = new QFilter("org", "=", orgPkId)
						.and(new QFilter("warehouse", "=", warehousePkId));
				String initStatusEd = "B";
				// Only the setup-table check adds the initialized status "B"; balance and bill
				// checks match on the pair alone.
				if (isValidateInitStatus) {
					orgWarehouseWFilter.and(new QFilter("initstatus", "=", initStatusEd));
				}
				// The first pair's filter starts the chain and later pairs are ORed onto it.
				if (billQFilter == null) {
					billQFilter = orgWarehouseWFilter;
				} else {
					billQFilter.or(orgWarehouseWFilter);
				}
			}
		}
		return billQFilter;
	}

	/**
	 * 构造业务单据查询条件
	 *
	 * @param billEntityName
	 * @param orgWarehouseKeySet
	 * @return
	 */
	private QFilter buildBusinessBillQFilter(String billEntityName, Set<String> orgWarehouseKeySet) {
		QFilter billEntryQFilter = null;
		// The three assembly-type bills share one builder; a name not listed leaves the filter
		// null.
		switch (billEntityName) {
		case "im_transdirbill": // 直接调拨单
			billEntryQFilter = buildTransdirbillQFilter(orgWarehouseKeySet);
			break;
		case "im_assembbill": // 组装单
			billEntryQFilter = buildAssembAjustbillQFilter(orgWarehouseKeySet);
			break;
		case "im_disassemblebill":// 拆卸单
			billEntryQFilter = buildAssembAjustbillQFilter(orgWarehouseKeySet);
			break;
		case "im_adjustbill": // 形态转换单
			billEntryQFilter = buildAssembAjustbillQFilter(orgWarehouseKeySet);
			break;
		case IM_OTHERBILLS: // 通用单据
			billEntryQFilter = bulidGeneralBusinessBillsQFilter(orgWarehouseKeySet);
			break;
		}
		return billEntryQFilter;

	}

	/**
	 * 通用单据过滤条件(只处理billentry.warehouse)
	 *
	 * @param orgWarehouseKeySet
	 * @return
	 */
	private QFilter bulidGeneralBusinessBillsQFilter(Set<String> orgWarehouseKeySet) {
		QFilter billEntryQFilter = null;
		String orgPkId = null;
		String warehousePkId = null;
		QFilter orgWFilter = null;

		// Each key is split at its first comma, e.g. "100,7" gives org 100 and entry warehouse 7,
		// then parsed back to long ids.
		for (String srcOrgWarehouseKey : orgWarehouseKeySet) {
			orgPkId = srcOrgWarehouseKey.substring(0, srcOrgWarehouseKey.indexOf(","));
			warehousePkId = srcOrgWarehouseKey.substring(srcOrgWarehouseKey.indexOf(",") + 1,
					srcOrgWarehouseKey.length());
			orgWFilter = new QFilter("org", "=", Long.parseLong(orgPkId))
					.and(BILLENTRY_WAREHOUSE, "=", Long.parseLong(warehousePkId));
			// Stays null for an empty key set, which makes validate skip this query.
			if (billEntryQFilter == null) {
				billEntryQFilter = orgWFilter;
			} else {
				billEntryQFilter.or(orgWFilter);
			}
		}
		return billEntryQFilter;
	}

	/**
	 * 直接调拨单过滤条件，收发组织及仓库的调拨
	 *
	 * @param orgWarehouseKeySet
	 * @return
	 */
	private QFilter buildTransdirbillQFilter(Set<String> orgWarehouseKeySet) {
		QFilter billEntryQFilter = null;
		String orgPkId = null;
		String warehousePkId = null;
		QFilter orgWFilter = null;

		for (String srcOrgWarehouseKey : orgWarehouseKeySet) {
			orgPkId = srcOrgWarehouseKey.substring(0, srcOrgWarehouseKey.indexOf(","));
			warehousePkId = srcOrgWarehouseKey.substring(srcOrgWarehouseKey.indexOf(",") + 1,
					srcOrgWarehouseKey.length());
			// Matches a transfer bill on either side: org with the entry warehouse, or outorg with
			// the entry outwarehouse, both set to the same selected pair.
			orgWFilter = new QFilter("org", "=", Long.parseLong(orgPkId))
					.and(BILLENTRY_WAREHOUSE, "=", Long.parseLong(warehousePkId))
					.or(new QFilter(OUTORG, "=", Long.parseLong(orgPkId)).and(BILLENTRY_OUTWAREHOUSE, "=",
							Long.parseLong(warehousePkId)));
			if (billEntryQFilter == null) {
				billEntryQFilter = orgWFilter;
			} else {
				billEntryQFilter.or(orgWFilter);
			}
		}
		return billEntryQFilter;
	}

	/**
	 * 形态转换单,拆卸、组装单过滤条件
	 *
	 * @param orgWarehouseKeySet
	 * @return
	 */
	private QFilter buildAssembAjustbillQFilter(Set<String> orgWarehouseKeySet) {
		QFilter billEntryQFilter = null;
		String orgPkId = null;
		String warehousePkId = null;
		QFilter orgWFilter = null;
		String warehouse = BILLENTRY_WAREHOUSE;
		for (String srcOrgWarehouseKey : orgWarehouseKeySet) {
			orgPkId = srcOrgWarehouseKey.substring(0, srcOrgWarehouseKey.indexOf(","));
			warehousePkId = srcOrgWarehouseKey.substring(srcOrgWarehouseKey.indexOf(",") + 1,
					srcOrgWarehouseKey.length());
			// Both alternatives use the header org; only the warehouse column differs, entry
			// warehouse or after-entity warehouse1.
			orgWFilter = new QFilter("org", "=", Long.parseLong(orgPkId)).and(warehouse, "=",
					Long.parseLong(warehousePkId)).or(new QFilter("org", "=", Long.parseLong(orgPkId))
							.and(BILLENTRY_AFTERENTITY_WAREHOUSE, "=", Long.parseLong(warehousePkId)));
			if (billEntryQFilter == null) {
				billEntryQFilter = orgWFilter;
			} else {
				billEntryQFilter.or(orgWFilter);
			}
		}
		return billEntryQFilter;
	}

}
