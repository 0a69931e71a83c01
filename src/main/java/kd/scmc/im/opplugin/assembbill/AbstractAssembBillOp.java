/*
 * Base operation plugin for assembly and disassembly bills. It widens the set of fields loaded
 * before an operation runs: the accounting core fields, the sub-entry fields from
 * SerialNumberSubmitOp, the audit and update stamps, and the seq of both entry levels. Subclasses
 * inherit this loading.
 */
package kd.scmc.im.opplugin.assembbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.opplugin.sn.SerialNumberSubmitOp;

/**
 * <p>组装拆卸单操作插件基类：加载核心字段、组装前分录字段及两级分录的序号</p>
 */
public abstract class AbstractAssembBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calls the parent first so that fields it prepares are kept and these are added on top.
        super.onPreparePropertys(e);
        // 核心字段
        e.getFieldKeys().addAll(InvBillConst.getSelectorListForAcc());
        // 子分录字段，字段名后加1标识
        e.getFieldKeys().addAll(SerialNumberSubmitOp.getSubEntryList());
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("billentry.seq");
        // Loads the sub-row seq so that both entry levels carry their row numbers.
        e.getFieldKeys().add("billentry.afterentity.seq");
    }
}
