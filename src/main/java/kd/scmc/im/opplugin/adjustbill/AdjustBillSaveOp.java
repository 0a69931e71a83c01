/*
 * Saving an adjust bill copies configured code, track number and project from each before-adjust
 * row onto its after-adjust rows, but only for four business types, and then copies serial numbers
 * from each row's source bill into the bill's serial number relation. onPreparePropertys makes
 * sure the suffixed after-adjust fields are loaded. beforeExecuteOperationTransaction does the
 * field copy on the bills passed in. endOperationTransaction runs copySerialNumberIfEnabled on
 * every bill, which passes serial-enabled bills to copySerialNumber. No state is shared between
 * the hooks.
 */
package kd.scmc.im.opplugin.adjustbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.consts.AdjustBillConst;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustBillSaveOp extends AbstractOperationServicePlugIn {

	protected static final Log logger = LogFactory.getLog(AdjustBillSaveOp.class);
	
	/**
	 * Returns a new fixed-size list of after-adjust keys, built by suffixing "1" to each name:
	 * ["configuredcode1", "tracknumber1", "project1"], the same keys
	 * beforeExecuteOperationTransaction writes. Callers may replace elements but cannot add or
	 * remove them.
	 */
	public static List<String> getSubEntryList() {
		List<String> selectors = Arrays.asList(
			    "configuredcode", "tracknumber", "project"
		    );
	
			// Each element is replaced in place at the index indexOf finds, which works because
			// the names are distinct and no suffixed name equals a later one; otherwise indexOf
			// would return the earlier slot.
			selectors.forEach(field->
		        selectors.set(selectors.indexOf(field), field + "1")
		    );
		
		return selectors;
	}

	/**
	 * * 加载分录字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Requests the suffixed after-adjust fields so they are present on the rows the copy
		// writes into.
		getSubEntryList().forEach(field -> {
			e.getFieldKeys().add(field);
		});

		e.getFieldKeys().add("billentry.afterentity.material");
		e.getFieldKeys().add("billentry.afterentity.srcbillid");
		e.getFieldKeys().add("billentry.afterentity.srcbillentryid");
	}

	/**
	 * 事务提交之前处理
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Overwritten for each bill, so it only reflects the bill currently in the loop.
		boolean needCarry = false;
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObject bizType = bill.getDynamicObject("biztype");
			// A bill without a business type gets a null id, which isCarry treats as not needing
			// the copy.
			Long bizTypeId = bizType == null ? null : (Long) bizType.getPkValue();
			// 校验业务类型是否为只有拆前才有值的
			needCarry = isCarry(bizTypeId);
			if (!needCarry) {
				continue;
			}
			DynamicObjectCollection beforeRows = bill.getDynamicObjectCollection("billentry");
			// 如果拆前有值则赋值到 拆分后
			if (CollectionUtils.isEmpty(beforeRows)) {
				continue;
			}
			// Each before-adjust row's three values are written onto all of its after-adjust rows,
			// overwriting what they held; a null source value is written as null.
			for (DynamicObject beforeRow : beforeRows) {
				Object configureCode = beforeRow.get("configuredcode");
				Object trackNumber = beforeRow.get("tracknumber");
				Object project = beforeRow.get("project");
				DynamicObjectCollection afterRows = beforeRow.getDynamicObjectCollection("afterentity");
				if (CollectionUtils.isEmpty(afterRows)) {
					continue;
				}
				for (DynamicObject afterRow : afterRows) {
					afterRow.set("configuredcode1", configureCode);
					afterRow.set("tracknumber1", trackNumber);
					afterRow.set("project1", project);
				}
			}
		}
	}

	/**
	 * 事务提交之后处理
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			copySerialNumberIfEnabled(bill);
		}
	}

	/*
	 * 校验业务类型 是否需要切换
	 */
	private boolean isCarry(Long bizTypeId) {
		// Returns true only when the id equals one of the four AdjustBillConst business-type
		// constants; a null id returns false before any comparison.
		if (null == bizTypeId) {
			return false;
		}
		if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId) || AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)
				|| AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId) 
				|| AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
			return true;
		}
		return false;
	}

	/*
	 * 是否启用了序列号这个功能，如果启用了，将源单的唯一码带入到单据的“库存序列号关系表”
	 */
	private static void copySerialNumberIfEnabled(DynamicObject bill) {
		// Decides at bill level; rows are still filtered one by one in copySerialNumber by their
		// own material's serial setting.
		boolean enableSerial = SerialNumberHelper.isInvBillEnableSerial(bill);
		// 启用了序列号，对序列号进行复制
		if (enableSerial) {
			copySerialNumber(bill);
		}
	}
	/*
	 * 序列号复制
	 */
	private static void copySerialNumber(DynamicObject adjustBill) {
		DynamicObjectCollection billEntries = adjustBill.getDynamicObjectCollection("billentry");
		for (DynamicObject billEntry : billEntries) {
			// Rows whose material is not serial-enabled are skipped without any lookup.
			DynamicObject material = billEntry.getDynamicObject("material");
			if (!SerialNumberHelper.isEnableSerial(material)) {
				continue;
			}
			// 根据【直接上游单据ID、来源单据ID】，加载源单的序列号关系表
			Long srcBillId = billEntry.getLong("srcbillid");
			// These three values identify the source row whose serial relation record is looked
			// up.
			Long srcBillEntryId = billEntry.getLong("srcbillentryid");
			String srcBillEntity = billEntry.getString("srcbillentity");
			// Matches the relation record for the source bill type, its "billentry" entry and the
			// exact source bill and entry ids; when nothing matches, the row is left untouched.
			QFilter filter = new QFilter("billtype", "=", srcBillEntity)
					.and("entrykey", "=", "billentry")
					.and("billid", "=", srcBillId)
					.and("entryid", "=", srcBillEntryId);
			DynamicObject srcBillSNRelation = BusinessDataServiceHelper.loadSingleFromCache(
					"sbs_billsnrelation", filter.toArray());
			if (null == srcBillSNRelation) {
				continue;
			}
			DynamicObjectCollection srcBillSNRelationEntries = srcBillSNRelation
					.getDynamicObjectCollection("entryentity");
			// Copying happens only when the row quantity, truncated to an int, equals the number
			// of source serial entries: qty 3 with 3 entries copies, qty 3.6 truncates to 3 and
			// also copies, qty 2 with 3 entries skips the row.
			if (billEntry.getBigDecimal("qty").intValue() != srcBillSNRelationEntries.size()) {
				continue;
			}
			// 将源单的唯一码带入单据
			List<Map<String, Object>> srcSNs = new ArrayList<>(srcBillSNRelationEntries.size());
			for (DynamicObject srcSNRelationEntry : srcBillSNRelationEntries) {
				Map<String, Object> srcSN = new HashMap<>(5);
				srcSN.put("snnumber", srcSNRelationEntry.get("snnumber"));
				srcSN.put("seq", srcSNRelationEntry.get("seq"));
				srcSN.put("invorg", srcSNRelationEntry.get("invorg"));
				srcSN.put("imei", srcSNRelationEntry.get("imei"));
				srcSN.put("meid", srcSNRelationEntry.get("meid"));
				srcSNs.add(srcSN);
			}
			// 原单的单据序列号
			DynamicObjectCollection afterBillEntries = billEntry.getDynamicObjectCollection("afterentity");
			// Records the serials against the before-adjust row itself, keyed by this bill's id,
			// entry key "billentry" and the row id, with the source bill, source entry and
			// material id as origin.
			SerialNumberHelper.quickBatchInputSerialNumber("im_adjustbill", adjustBill.getPkValue(),
					"billentry", billEntry.getPkValue(), srcBillEntity, srcBillId,
					"billentry", srcBillEntryId, material.get("id"),
					srcSNs);
			// 目标分录的单据序列号
			for (DynamicObject afterBillEntry : afterBillEntries) {
				// Each after-adjust row gets the same serial list under entry key "afterentity",
				// so a row with two after-adjust rows has the serials recorded three times, once
				// per row.
				SerialNumberHelper.quickBatchInputSerialNumber("im_adjustbill", adjustBill.getPkValue(),
						"afterentity", afterBillEntry.getPkValue(), srcBillEntity, srcBillId,
						"billentry", srcBillEntryId,
						material.get("id"), srcSNs);
			}

		}
	}

}
