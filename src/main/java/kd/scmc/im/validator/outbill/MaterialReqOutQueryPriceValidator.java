/*
 * Collects every reason the price query cannot run for each material requisition outbound bill
 * into one localized message and raises it as a single error on that bill. The header checks come
 * first: main business org, that org's exchange-rate table, business date and settlement currency.
 * checkMaterial then adds the entry-row check. The message starts with a fixed prefix, and
 * validate treats any growth beyond three characters as a failure. Each problem found is joined
 * with "、", and the closing "price not found" text is appended before the error is added.
 */
package kd.scmc.im.validator.outbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.CurrencyHelper;

/**
 * 领料出库单查询单价校验器
 *
 */
public class MaterialReqOutQueryPriceValidator extends AbstractValidator {

	/**
	 * Declared but not referenced anywhere in this class.
	 */
	private static final Log logger = LogFactory.getLog(MaterialReqOutQueryPriceValidator.class);


	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Starts with the prefix only, so everything later is judged by whether the buffer
			// grew past three characters.
			StringBuilder alertMsg = new StringBuilder(ResManager.loadKDString("单据","MaterialReqOutQueryPriceValidator_1","scmc-im-opplugin",new Object[0]));
			DynamicObject bill = dataEntity.getDataEntity();
			// The main-org property name comes from the bill's entity metadata rather than a fixed
			// key.
			String mainOrg = ((BillEntityType) bill.getDataEntityType()).getMainOrg();
			DynamicObject org = bill.getDynamicObject(mainOrg);
			if (org == null) {
				addNewLine(alertMsg,"、");
				alertMsg.append(ResManager.loadKDString("主业务组织为空","MaterialReqOutQueryPriceValidator_2","scmc-im-opplugin",new Object[0]));
			} else {
				Long orgId = org.getLong("id");
				// A null map or a map with no values counts as "no exchange-rate table set" for
				// this org.
				Map<String, Long> currencyAndExRateTable = CurrencyHelper.getCurrencyAndExRateTableCache(orgId);
				if (currencyAndExRateTable == null
						|| currencyAndExRateTable.values().isEmpty()) {
					addNewLine(alertMsg,"、");
					alertMsg.append(ResManager.loadKDString("主业务组织未设置汇率表。","MaterialReqOutQueryPriceValidator_3","scmc-im-opplugin",new Object[0]));
				}
			}

			Date exrateDate = bill.getDate("biztime");
			if (exrateDate == null) {
				addNewLine(alertMsg,"、");
				alertMsg.append(ResManager.loadKDString("业务日期为空","MaterialReqOutQueryPriceValidator_4","scmc-im-opplugin",new Object[0]));
			}
			DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
			if (settleCurrency == null) {
				addNewLine(alertMsg,"、");
				alertMsg.append(ResManager.loadKDString("币种为空","MaterialReqOutQueryPriceValidator_5","scmc-im-opplugin",new Object[0]));
			}
			// 表体校验
			checkMaterial(bill, alertMsg);
			// With the two-character default prefix, any appended problem pushes the length past
			// three and makes this an error.
			if (alertMsg.length() > 3) {
				alertMsg.append(ResManager.loadKDString("未查询到价格。","MaterialReqOutQueryPriceValidator_6","scmc-im-opplugin",new Object[0]));
				String errorMsg = alertMsg.toString();
				addErrorMessage(dataEntity, errorMsg);
			}
		}
	}


	/**
	 * 物料校验
	 *
	 * @param bill
	 * @param alertMsg
	 */
	private void checkMaterial(DynamicObject bill, StringBuilder alertMsg) {
		// Returns without adding anything when the bill has no entry rows.
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
		if (billEntry.isEmpty()) {
			return;
		}
		// 物料校验
		List<String> rowIndex = new ArrayList<>(billEntry.size());
		for (int i = 0; i < billEntry.size(); i++) {
			DynamicObject entry = billEntry.get(i);
			DynamicObject materialInfo = entry.getDynamicObject("material");
			if (materialInfo == null) {
				// Row numbers are 1-based, so a missing material on the first and third rows gives
				// "1、3" in the message.
				rowIndex.add(String.valueOf(i + 1));
			}
		}
		if (!rowIndex.isEmpty()) {
			alertMsg.append(String.format(ResManager.loadKDString("请输入分录第%s行物料。","MaterialReqOutQueryPriceValidator_7","scmc-im-opplugin",new Object[0]),String.join("、", rowIndex)));
		}
	}

	private void addNewLine(StringBuilder alterMsg, String symbol) {
		// Adds the separator only once something follows the prefix, so the first problem is not
		// preceded by "、".
		if (alterMsg.length() > 3) {
			alterMsg.append(symbol);
		}
	}
}
