/*
 * Fills integration fields on inventory bills by resolving, per bill, the organization's base
 * currency and exchange rate table, the business type's default line type and the inventory
 * scheme's default inbound and outbound status and type. It then copies them onto header fields
 * and onto every billentry row. handleIntegrationData drives the work: initData first batch-loads
 * suppliers or customers, then the loop fills the lookup maps and calls the handlers, which read
 * only those maps and so must run after them for the same bill. handleParam switches each step on
 * and usually names the target field. Errors gather in errorMsg for the whole call, and subclasses
 * fill the empty settlecurrencyHandle and inVoiceBizTypeHandle hooks.
 */
package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.LineTypeHelper;

/**
 * EAS集成反写-通用处理类-基类
 *
 */
public class EASIntegrationHandle {

	private static final Log log = LogFactory.getLog(EASIntegrationHandle.class);

	/** 业务主组织对应的币种信息 **/
	private Map<Long, DynamicObject> orgCurrencyInfo = new HashMap<>();

	/** 业务主组织对应的汇率表 **/
	private Map<Long, DynamicObject> orgRateTableInfo = new HashMap<>();

	/** 业务类型对应的行类型 **/
	private Map<Long, DynamicObject> bizTypeToLineTypeInfo = new HashMap<>();

	/** 库存事务对应的库存状态 **/
	private Map<Long, Map<String, DynamicObject>> invSchemeToStatusInfo = new HashMap<>();

	/** 供应商息 **/
	private Map<Object, DynamicObject> supplierInfo = new HashMap<>();
	/** 客户 **/
	private Map<Object, DynamicObject> customerInfo = new HashMap<>();

	/** 错误信息 **/
	private List<String> errorMsg = new ArrayList<>();

	/**
	 * @Description 反写参数集成服务的通用处理器
	 * @param datas
	 *            业务数据
	 * @param handleParam
	 *            <p>
	 *            <b>Key</b> -- 特殊字段标识<br>
	 *            <b>Value</b>-- 单据字段名
	 *            <ul>
	 *            <li>currency -- 币种字段</li>
	 *            <li>settleCurrency -- 结算币种字段</li>
	 *            <li>lineType -- 行类型字段</li>
	 *            <li>inv -- 出入库状态和库存类型(入库/原单采购出入库单)</li>
	 *            <li>outInv -- 出库状态和库存类型(出库/原单销售出库单/材料领用)</li>
	 *            <li>......</li>
	 *            </ul>
	 *
	 *            </p>
	 */
	public List<String> handleIntegrationData(List<DynamicObject> datas, Map<String, String> handleParam) {

		// 预先批量查询需要赋值的信息
		this.initData(datas, handleParam);

		// Bills are checked in order, and a missing org, business type or inventory scheme ends
		// the whole call at once. Bills after that one get no fields set, and the returned list
		// holds that message plus any earlier ones.
		for (DynamicObject data : datas) {
			DynamicObject org = data.getDynamicObject("org");
			DynamicObject bizType = data.getDynamicObject("biztype");
			DynamicObject invScheme = data.getDynamicObject("invscheme");
			if (org == null) {
				errorMsg.add(String.format(
						ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有库存组织信息。",
								"EASIntegrationHandle_0", "scmc-im-opplugin",
								new Object[0]),
						data.getDataEntityType().getName(), data.getString("billno")));
				return errorMsg;
			}
			// 组织
			Long orgId = (Long) data.getDynamicObject("org").getPkValue();

			if (bizType == null) {
				errorMsg.add(String.format(
						ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有业务类型信息。",
								"EASIntegrationHandle_8", "scmc-im-opplugin",
								new Object[0]),
						data.getDataEntityType().getName(), data.getString("billno")));
				return errorMsg;
			}
			// 业务类型
			Long bizTypeId = (Long) bizType.getPkValue();

			if (invScheme == null) {
				errorMsg.add(String.format(
						ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据没有库存事务信息。",
								"EASIntegrationHandle_9", "scmc-im-opplugin",
								new Object[0]),
						data.getDataEntityType().getName(), data.getString("billno")));
				return errorMsg;
			}
			// 库存事务
			Long invSchemeId = (Long) invScheme.getPkValue();

			// Currency and rate table id come from CurrencyHelper, and the table is loaded from
			// cache; both are stored under orgId. When any of these lookups fails the bill is
			// skipped with continue, so its line types and row defaults are not applied either.
			if (!orgCurrencyInfo.containsKey(org)) {
				// 查询组织的本位币和汇率表信息
				Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
				if (map != null) {

					// 设置币种
					DynamicObject currency = CurrencyHelper.getCurrency(orgId);
					if (currency != null) {
						orgCurrencyInfo.put(orgId, currency);
					} else {
						errorMsg.add(String.format(
								ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的币种信息。",
										"EASIntegrationHandle_6", "scmc-im-opplugin",
										new Object[0]),
								data.getDataEntityType().getName(), data.getString("billno")));
						continue;
					}

					// 设置汇率表
					Long exchangeRateTableID = map.get("exchangeRateTableID");
					DynamicObject rateTable = BusinessDataServiceHelper.loadSingleFromCache(exchangeRateTableID,
							"bd_exratetable", "id,number");
					if (rateTable != null) {
						orgRateTableInfo.put(orgId, rateTable);
					} else {
						errorMsg.add(String.format(
								ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的汇率表信息。",
										"EASIntegrationHandle_7", "scmc-im-opplugin",
										new Object[0]),
								data.getDataEntityType().getName(), data.getString("billno")));
						continue;
					}

				} else {
					errorMsg.add(String.format(
							ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的币种信息。"
									, "EASIntegrationHandle_6", "scmc-im-opplugin"
									, new Object[0]),
							data.getDataEntityType().getName(), data.getString("billno")));
					continue;
				}
			}

			// The default line type is loaded once per business type and reused for later bills of
			// the same type. When none is found, this bill is skipped.
			if (!bizTypeToLineTypeInfo.containsKey(bizTypeId)) {
				// 查询默认行类型
				Long lineTypeId = LineTypeHelper.getDefaultLineType(bizTypeId);
				// 设置行类型
				DynamicObject bdLineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype",
						"id,name");
				if (bdLineType != null) {
					bizTypeToLineTypeInfo.put(bizTypeId, bdLineType);
				} else {
					errorMsg.add(String.format(
							ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到业务类型[%3$s]对应的行类型信息。",
									"EASIntegrationHandle_10", "scmc-im-opplugin",
									new Object[0]),
							data.getDataEntityType().getName(), data.getString("billno"),
							bizType.get("name")));
					continue;
				}
			}

			// The scheme's four defaults go under the fixed keys invStatus, invType, outInvStatus
			// and outInvType, and absent ones are left out. The map is stored even when empty, so
			// the row handlers find the scheme and simply set nothing.
			if (!invSchemeToStatusInfo.containsKey(invSchemeId)) {
				// 查询默认库存状态和类型
				// 入库状态
				DynamicObject defaultInvStatus = InvSchemeHelper.getDefaultInvStatus(invScheme);

				// 入库库存类型
				DynamicObject defaultInvType = InvSchemeHelper.getDefaltInvtype(invScheme);

				// 出库状态
				DynamicObject defaultOutInvStatus = InvSchemeHelper.getDefaultOutInvStatus(invScheme);

				// 出库类型
				DynamicObject defaultOutInvType = InvSchemeHelper.getDefaltOutInvtype(invScheme);

				Map<String, DynamicObject> result = new HashMap<>(4);
				if (defaultInvStatus != null) {
					result.put("invStatus", defaultInvStatus);
				}

				if (defaultInvType != null) {
					result.put("invType", defaultInvType);
				}

				if (defaultOutInvType != null) {
					result.put("outInvType", defaultOutInvType);
				}

				if (defaultOutInvStatus != null) {
					result.put("outInvStatus", defaultOutInvStatus);
				}
				invSchemeToStatusInfo.put(invSchemeId, result);
			}

			// 币种
			String currency = handleParam.get("currency");
			if (currency != null) {
				this.currencyHandle(data, orgId, currency);
			}

			// 结算币种
			String settleCurrency = handleParam.get("settleCurrency");
			if (settleCurrency != null) {
				this.settlecurrencyHandle(data, orgId, settleCurrency);
			}

			// 汇率表
			String exRateTable = handleParam.get("exRateTable");
			if (exRateTable != null) {
				this.exRateTableHandle(data, orgId, exRateTable);
			}
			// 根据币种,结算币种,汇率表,汇率日期获取汇率
			if (handleParam.containsKey("exChangeRate")) {
				this.exChangeRateHandle(data);
			}
			// 发票业务类型
			if (handleParam.containsKey("inVoiceBizType")) {

				this.inVoiceBizTypeHandle(data);
			}
			// 单据字段扩展
			DynamicObjectCollection billentry = data.getDynamicObjectCollection("billentry");
			// Every entry gets the same lineType field name. inv and outInv act only as flags,
			// because the row handlers write fixed field names.
			String billNo = data.getString("billno");
			for (DynamicObject entry : billentry) {
				// 行类型
				String lineType = handleParam.get("lineType");
				if (lineType != null) {
					this.lineTypeHandle(entry, bizTypeId, lineType, billNo);
				}
				// 入库库存状态和库存类型
				if (handleParam.containsKey("inv")) {

					this.invStatuAndTypeHandle(entry, invSchemeId, billNo);
				}
				// 出库库存状态和库存类型
				if (handleParam.containsKey("outInv")) {

					this.outInvStatuAndTypeHandle(entry, invSchemeId, billNo);
				}
			}
		}
		return errorMsg;
	}

	/**
	 * 设置发票业务
	 *@param data
	 */
	public void inVoiceBizTypeHandle(DynamicObject data) {

	}

	/***
	 * 计算汇率
	 *@param data
	 */
	private void exChangeRateHandle(DynamicObject data) {

		// Reads the fixed fields currency, settlecurrency, exratetable and exratedate rather than
		// the handleParam names. When the helper returns null, exchangerate keeps its old value.
		Map<String, Object> exchangeRateMap = ExchangeRateHelper.getExRateMap(data.get("currency"),
				data.get("settlecurrency"),
				data.get("exratetable"), // 汇率表id
				data.getDate("exratedate"));

		if (exchangeRateMap != null) {
			Object exchangeRate = exchangeRateMap.get("exchangeRate");
			data.set("exchangerate", exchangeRate);
		}

	}

	/**
	 * @Description 执行通用业务逻辑之前的准备数据
	 * @param datas
	 * @param handleParam
	 */
	private void initData(List<DynamicObject> datas, Map<String, String> handleParam) {
		// An empty list loads nothing and leaves supplierInfo and customerInfo as they were.
		if (datas.isEmpty()) {
			return;
		}

		List<Long> suppliers = new ArrayList<>();
		List<Long> customers = new ArrayList<>();

		DynamicObject firstBill = datas.get(0);
		// The first bill's form id decides, for every bill in the list, whether a customer or a
		// supplier is collected; other forms collect neither.
		String formId = firstBill.getDataEntityType().getName();
		for (DynamicObject data : datas) {
			switch (formId) {
			case "im_saloutbill":
				if (data.getDynamicObject("customer") != null) {
					Long customerId = (Long) data.getDynamicObject("customer").getPkValue();
					if (customerId != null) {
						customers.add(customerId);
					}

				}
				break;

			case "im_purreceivebill":
			case "im_purinbill":
			case "im_ospurinbill":
				if (data.getDynamicObject("supplier") != null) {
					Long supplierId = (Long) data.getDynamicObject("supplier").getPkValue();
					if (supplierId != null) {
						suppliers.add(supplierId);
					}

				}
				break;
			default:
				break;
			}

		}
		// All suppliers load in one query with their settlementcyid, later looked up by the
		// supplier's Long id. The result replaces supplierInfo only when rows come back, and
		// customers below work the same way.
		if (!suppliers.isEmpty()) {
			Map<Object, DynamicObject> bdSupplierInfo = BusinessDataServiceHelper.loadFromCache("bd_supplier",
					"id, settlementcyid", new QFilter[] { new QFilter("id", "in", suppliers) });
			if (!bdSupplierInfo.isEmpty()) {
				this.supplierInfo = bdSupplierInfo;
			}
		}

		if (!customers.isEmpty()) {
			Map<Object, DynamicObject> bdCustomerInfo = BusinessDataServiceHelper.loadFromCache("bd_customer",
					"id, settlementcyid", new QFilter[] { new QFilter("id", "in", customers) });
			if (!bdCustomerInfo.isEmpty()) {
				this.customerInfo = bdCustomerInfo;
			}
		}
	}

	/**
	 * @Description 出库状态和出库库存类型
	 * @param entry
	 * @param invSchemeId
	 * @param billNo
	 */
	private void outInvStatuAndTypeHandle(DynamicObject entry, Long invSchemeId, String billNo) {
		// Outbound defaults are written into the fixed row fields outInvType and outInvStatus. A
		// key missing from the scheme map leaves that field unchanged.
		if (!this.invSchemeToStatusInfo.containsKey(invSchemeId)) {
			this.setErrorMsg(String.format(
					ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到出/入库库存类型和状态信息。",
							"EASIntegrationHandle_12", "scmc-im-opplugin",
							new Object[0]),
					entry.getDataEntityType().getName(), billNo));
			return;
		}

		Map<String, DynamicObject> result = invSchemeToStatusInfo.get(invSchemeId);
		DynamicObject outInvType = result.get("outInvType");
		if (outInvType != null) {
			entry.set("outInvType",outInvType);
		}

		DynamicObject outInvStatus = result.get("outInvStatus");
		if (outInvStatus != null) {
			entry.set("outInvStatus",outInvStatus);
		}
	}

	/**
	 * @Description 处理库存状态和库存类型
	 */
	public void invStatuAndTypeHandle(DynamicObject entry, Long invSchemeId, String billNo) {
		// Public counterpart for inbound rows, writing the fixed fields invType and invStatus from
		// the same per-scheme map.
		if (!this.invSchemeToStatusInfo.containsKey(invSchemeId)) {
			this.setErrorMsg(String.format(
					ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到出/入库库存类型和状态信息。",
							"EASIntegrationHandle_12", "scmc-im-opplugin",
							new Object[0]),
					entry.getDataEntityType().getName(), billNo));
			return;
		}

		Map<String, DynamicObject> result = invSchemeToStatusInfo.get(invSchemeId);
		DynamicObject invType = result.get("invType");
		if (invType != null) {
			entry.set("invType",invType);
		}

		DynamicObject invStatus = result.get("invStatus");
		if (invStatus != null) {
			entry.set("invStatus",invStatus);
		}
	}

	/**
	 * @Description 处理行类型
	 * @param entry
	 * @param bizTypeId
	 *            业务类型
	 */
	private void lineTypeHandle(DynamicObject entry, Long bizTypeId, String lineType, String billNo) {
		// This error is added once per row, so a bill with three entries adds three messages.
		if (!this.bizTypeToLineTypeInfo.containsKey(bizTypeId)) {
			this.setErrorMsg(String.format(ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到行类型信息。", "EASIntegrationHandle_11",
					"scmc-im-opplugin", new Object[0]), entry.getDataEntityType().getName(), billNo));
			return;
		}
		entry.set(lineType, bizTypeToLineTypeInfo.get(bizTypeId));
	}

	/**
	 * @Description 汇率表处理
	 */
	private void exRateTableHandle(DynamicObject data, Long orgId, String exRateTable) {
		// Sets the whole cached rate table object (id and number) into the field named by
		// exRateTable.
		if (!this.orgRateTableInfo.containsKey(orgId)) {
			this.setErrorMsg(String.format(ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的汇率表信息。", "EASIntegrationHandle_7",
					"scmc-im-opplugin", new Object[0]), data.getDataEntityType().getName(),
					data.getString("billno")));
			return;
		}
		data.set(exRateTable, this.orgRateTableInfo.get(orgId));
	}

	/**
	 * @Description 币种处理
	 */
	public void currencyHandle(DynamicObject data, Long orgId, String currency) {
		// Sets the org's cached currency object into the field named by currency. Without it, an
		// error is recorded and the field is untouched.
		if (!this.orgCurrencyInfo.containsKey(orgId)) {
			this.setErrorMsg(String.format(
					ResManager.loadKDString("[%1$s]类型编号为[%2$s]的单据未查询到组织的币种信息。", "EASIntegrationHandle_6",
							"scmc-im-opplugin", new Object[0]),
					data.getDataEntityType().getName(), data.getString("billno")));
			return;
		}

		DynamicObject currencyInfo = this.orgCurrencyInfo.get(orgId);
		data.set(currency, currencyInfo);
	}

	/**
	 * @Description 结算币种处理
	 */

	public void settlecurrencyHandle(DynamicObject data, Long orgId, String settleCurrency) {

	}

	/**
	 * @Description 获取错误信息
	 */
	public List<String> getErrorMsg() {
		// Returns a copy, so callers cannot change the collected list; setErrorMsg appends to the
		// live one.
		return new ArrayList<>(errorMsg);
	}

	public void setErrorMsg(String msg) {
		errorMsg.add(msg);
	}

	/**
	 * Returns the live map, which subclasses read as the fallback settlement currency.
	 */
	public Map<Long, DynamicObject> getOrgCurrencyInfo() {
		return orgCurrencyInfo;
	}

	public Map<Long, Map<String, DynamicObject>> getInvSchemeToStatusInfo() {
		return invSchemeToStatusInfo;
	}

	public void setInvSchemeToStatusInfo(Map<Long, Map<String, DynamicObject>> invSchemeToStatusInfo) {
		this.invSchemeToStatusInfo = invSchemeToStatusInfo;
	}

	public Map<Object, DynamicObject> getSupplierInfo() {
		return supplierInfo;
	}

	public void setSupplierInfo(Map<Object, DynamicObject> supplierInfo) {
		this.supplierInfo = supplierInfo;
	}

	public Map<Object, DynamicObject> getCustomerInfo() {
		return customerInfo;
	}

	public void setCustomerInfo(Map<Object, DynamicObject> customerInfo) {
		this.customerInfo = customerInfo;
	}

}
