package kd.scmc.im.opplugin.tpl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 单据模板的反审核操作插件
 */
public class BillTplUnAuditOp extends AbstractOperationServicePlugIn {
}
