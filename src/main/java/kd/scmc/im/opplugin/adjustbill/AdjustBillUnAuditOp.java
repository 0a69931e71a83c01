/*
 * Unauditing adjust bills registers the form-conversion template checks and
 * AdjustBillUnAuditValidator. At the start of the transaction it updates the stock balance for all
 * bills by id, and at its end it fires the events bound to the operation. After the transaction it
 * runs a separate "delete" operation on the bills whose business type number is "210". An empty
 * batch fails with a bill-not-exists business error before any balance change.
 */
package kd.scmc.im.opplugin.adjustbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.business.helper.acct.BalanceHelper;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.opplugin.tpl.BillTplUnAuditOp;
import kd.scmc.im.validator.adjustbill.AdjustBillUnAuditValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * 反审核操作插件
 */
public class AdjustBillUnAuditOp extends AbstractOperationServicePlugIn {
	protected static final Log logger = LogFactory.getLog(BillTplUnAuditOp.class);

	/**
	 * * 加载分录字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Same field set as submit, minus auditdate and with the list below, which lacks
		// "ecostcenter1".
		InvBillConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
		getSubEntryList().forEach(field -> e.getFieldKeys().add(field));
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.afterentity.seq");
	}

	/**
	 * 添加校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// 形态转换单据模板校验
		BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "unaudit",
				this.billEntityType.getName());
		// The template validator is built with the "unaudit" operation key, then
		// AdjustBillUnAuditValidator is added as a further check.
		tplValidator.validate();
		e.addValidator(new AdjustBillUnAuditValidator());

	}

	/**
	 * 事务开始时的处理
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		// 更新存货余额表
		DynamicObject[] invBills = e.getDataEntities();
		// A null or empty batch is rejected with a business exception before any balance update.
		if (invBills == null || invBills.length == 0) {
			throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS(), new Object[0]);
		}
		String formId = this.billEntityType.getName();
		// Ids are collected in bill order and passed in one call so the balance update covers the
		// whole batch: bills with ids 11 and 12 give pks [11, 12].
		List<Long> pks = new ArrayList<>(invBills.length);
		for (int i = 0; i < invBills.length; i++) {
			pks.add(invBills[i].getLong("id"));
		}

		BalanceHelper.unAuditBalanceUpdate(formId, pks);
	}

	/**
	 * 事务结束时的处理
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 按操作类型触发业务事件
		String operate = (String) this.operateMeta.get("type");
		String formId = this.billEntityType.getName();
		TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
		triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, getOption());

	}

	/**
	 * 事务提交之后的处理
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject[] dataEntities=e.getDataEntities();
		List<DynamicObject> delObjList=new ArrayList<DynamicObject>();
		// Picks only bills whose business type number is exactly the string "210"; all others stay
		// as unaudited bills.
		for(DynamicObject item:dataEntities) {
			if("210".equals(item.getString("biztype.number"))) {
				delObjList.add(item);
			}
		}
		
		if(!delObjList.isEmpty()) {
			// The delete is a separate operation on im_adjustbill with a new default
			// OperateOption, run only when at least one bill matched.
			OperationServiceHelper.executeOperate("delete",
					"im_adjustbill", delObjList.toArray(new DynamicObject[0]), OperateOption.create());
		}

	}

	/**
	 * Returns a new fixed-size list of 21 keys, each suffixed "1" in place; unlike the submit list
	 * it has no "ecostcenter1".
	 */
	public static List<String> getSubEntryList() {
		List<String> selectors = Arrays.asList(
			      "ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "material",
			      "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate",
			      "project", "baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment"
			    );
	
			selectors.forEach(field->
		        selectors.set(selectors.indexOf(field), field + "1")
		    );
		return selectors;
	}

}
