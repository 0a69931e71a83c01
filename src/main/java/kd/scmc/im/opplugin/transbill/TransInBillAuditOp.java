/*
 * Audit plugin for transfer-in bills that only preloads fields; its end-of-transaction hook adds
 * nothing beyond the base behaviour.
 */
package kd.scmc.im.opplugin.transbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @desc  调入单审核
 */

public class TransInBillAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 预加载字段：
		// outlocation:调出库位
		// outwarehouse:调出仓库
		// mainbillentryid:来源调拨出库单单据体的主键ID
		// mainbillid:来源调拨出库单单据ID
		e.getFieldKeys().add("outlocation");
		e.getFieldKeys().add("outwarehouse");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("mainbillid");
		// isovertrans, mainbillentity and transitowner are loaded as well, alongside the fields
		// listed in the comment above.
		e.getFieldKeys().add("isovertrans");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add("transitowner");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

}
