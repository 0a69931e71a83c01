/*
 * Checks, for each transfer application whose header organization is set, that the out and in
 * warehouses on its entry rows pass the warehouse isolation rules. checkWarehouseIsolate asks a
 * data control helper, built with a warehouse isolation result handler, for results keyed by row
 * index and then warehouse id. It adds an error for each row whose warehouse maps to false. Any
 * exception during the pass is logged and turned into a general error on every bill.
 */
package kd.scmc.im.validator.transbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.datactrl.DataCtrlSchemeResultHandle;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.errorcode.InvBillErrorCode;

/**
 * <h2><b>库存单据校验-仓库隔离操作人校验器</b></h2>
 */
public class TransApplyWarehouseOperatorValidator extends AbstractValidator {

	/** 日志 */
	private static final Log log = LogFactory.getLog(TransApplyWarehouseOperatorValidator.class);

	@Override
	public void validate() {
		// The trace span covers the whole pass and is closed by try-with-resources even when a
		// check throws.
		try (TraceSpan span = Tracer.create("TransApplyWarehouseOperatorValidator", "validate")) {
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject billEntity = entity.getDataEntity();
				// 库存组织
				DynamicObject org = billEntity.getDynamicObject("org");
				// A bill without an organization skips both warehouse checks.
				if (org != null) {
					// 0.管控校验
					this.checkWarehouseIsolate(entity, "warehouse");
					// 0.管控校验
					this.checkWarehouseIsolate(entity, "inwarehouse");
				}
			}
		} catch (Exception e) {
			log.error("库存单据仓库范围校验发生异常", e);
			String msg = ResManager.loadKDString("库存单据仓库范围校验发生异常", "TransApplyWarehouseOperatorValidator_0",
					"scmc-im-opplugin", new Object[0]);
			// Errors added before the exception stay, and every bill, including ones already
			// checked without error, also gets the general message.
			for (ExtendedDataEntity entity : this.dataEntities) {
				this.addErrorMessage(entity, msg);
			}
		}
	}

	/**
	 * 	仓库隔离的校验
	 * 
	 * <pre>
	 *  校验仓库是否有操作权限
	 *  仓库(warehouse) ,调入仓库(inwarehouse)
	 * </pre>
	 * 
	 * @param entity
	 * @param warehouseField
	 */
	private void checkWarehouseIsolate(ExtendedDataEntity entity, String warehouseField) {
		DynamicObject billEntity = entity.getDataEntity();
		DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
		// 按分录行获取仓库隔离的校验结果
		Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper
				.buildLimitHelper(new DataCtrlSchemeResultHandle[] { new WarehouseIsolateResultHandle() })
				.checkData(entryRows, entityKey, "billentry." + warehouseField);
		for (int entryRowIdx = 0; entryRowIdx < entryRows.size(); entryRowIdx++) {
			DynamicObject entryRow = entryRows.get(entryRowIdx);
			// Results are keyed by zero-based row index, so the int index is widened to long to
			// match the map's key type.
			Map<Long, Boolean> idKeyMap = checkResultMap.get((long) entryRowIdx);

			DynamicObject warehouseDym = entryRow.getDynamicObject(warehouseField);
			if (null == warehouseDym) {
				continue;
			}
			Long whId = (Long) warehouseDym.getPkValue();
			// Only an explicit false fails a row; a missing row result or a warehouse id absent
			// from it counts as passing.
			if (idKeyMap != null && idKeyMap.containsKey(whId) && !idKeyMap.get(whId)) {
				// The row number in the message is 1-based, so index 0 is reported as row 1.
				String rowNo = String.valueOf(entryRowIdx + 1);
				String warehouseName = warehouseDym.getString("name");
				String entryName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
				ErrorCode errCode = new InvBillErrorCode().getERROR_WAREHOUSESET_ISOLATE_OPERATOR(entryName, rowNo, warehouseName);
				String msg = errCode.getMessage();
				this.addErrorMessage(entity, msg);
			}

		}

	}
}
