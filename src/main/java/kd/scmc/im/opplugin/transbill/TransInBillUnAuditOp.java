/*
 * Unaudit plugin for transfer-in bills. It preloads the out-side location, source bill link and
 * transit owner fields, and adds nothing to the end-of-transaction step beyond the base behaviour.
 */
package kd.scmc.im.opplugin.transbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @desc  调入单反审核
 */
public class TransInBillUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		e.getFieldKeys().add("outlocation");
		e.getFieldKeys().add("outwarehouse");
		// The key set matches the one in the audit plugin, so both operations load the same
		// fields.
		e.getFieldKeys().add("isovertrans");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add("transitowner");

	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
}
