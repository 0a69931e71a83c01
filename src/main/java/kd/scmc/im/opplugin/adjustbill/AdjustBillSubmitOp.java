/*
 * Submitting an adjust bill loads the accounting, after-adjust and sequence fields and registers
 * location checks for both the before-adjust pair and the "1"-suffixed after-adjust
 * warehouse/location pair, plus the form-conversion template checks. Before the transaction it
 * matches lot main file ids when lot main files are in use. Inside the transaction it stamps each
 * bill with the current user and time as last updater, and at its end it fires the business events
 * bound to the operation type. The hooks share no state; each works on the data entities passed
 * in.
 */
package kd.scmc.im.opplugin.adjustbill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.adjustbill.AdjustLocationMustInputValidator;
import kd.scmc.im.validator.general.LocationMustInputValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * 调整单提交操作插件
 */
public class AdjustBillSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds InvBillConst's accounting field list and this class's suffixed after-adjust list;
		// seq is loaded for both the before-adjust rows and their nested after-adjust rows.
		InvBillConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
		getSubEntryList().forEach(field -> e.getFieldKeys().add(field));
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.afterentity.seq");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.getValidators().add(new LocationMustInputValidator("warehouse", "location"));

		// The after-adjust pair is checked by its own validator using the "1"-suffixed keys.
		e.getValidators().add(new AdjustLocationMustInputValidator("warehouse1", "location1"));

		// 支持形态转换
		BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "submit",
				this.billEntityType.getName());
		// Built from the event args with the "submit" operation key and this entity's name before
		// validate() is called.
		tplValidator.validate();

	}

	/**
	 * 事务提交之前处理
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 设置批号主档编码
		if (LotMainFileHelper.isUseLotMainFile() == true) {
			// Lot id matching only runs when lot main files are enabled, and is passed "submit" as
			// the operation.
			DynamicObject[] dataEntities = e.getDataEntities();
			LotMainFileHelper.matchBillLotId(dataEntities, "submit");

		}
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] invBills = e.getDataEntities();
 // 更新修改人和修改时间       
	    for (DynamicObject invBill : invBills) {
	    	// Set on every bill inside the transaction, so the values are saved with the submit;
	    	// the time is the server clock when this hook runs.
	    	invBill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
	    	invBill.set("lastupdatetime", new Date());
	    }
		
	}

	/**
	 * 事务提交之后处理
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		 
		super.endOperationTransaction(e);
		// The operation type comes from the operation metadata rather than a fixed string, so the
		// events fired are those bound to whichever operation this plugin is attached to.
		String operate = (String) this.operateMeta.get("type");
		String formId = this.billEntityType.getName();
		TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
		triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, getOption());
	}

	/**
	 * Same in-place suffix pattern as the save plugin: returns a new fixed-size list of 22 keys,
	 * from "ownertype1" to "entrycomment1", including "ecostcenter1".
	 */
	public static List<String> getSubEntryList() {
		List<String> selectors = Arrays.asList(
			      "ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "material",
			      "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate",
			      "project", "baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "ecostcenter",
			      "entrycomment"
			    );
	
			selectors.forEach(field->
		        selectors.set(selectors.indexOf(field), field + "1")
		    );
		return selectors;
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

}
