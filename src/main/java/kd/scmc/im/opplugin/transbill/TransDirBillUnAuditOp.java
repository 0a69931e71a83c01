/*
 * When the un-audit transaction of these bills ends, finds the pur_moduledelivery bills that BOTP
 * tracking records as their targets, and registers a distributed transaction session for them. The
 * session is opened on the scm route as a combination type, registers the callSrmService method of
 * TransDirUnAuditCallSrmService in scmc/im with the target ids and entity name, marks its business
 * type deleteSrmBill, and runs not asynchronously. If there are no source bills or no such
 * targets, nothing is registered. onPreparePropertys only adds fields to load.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 调拨直接出库单反审核(保存事务)
 * 
 */
public class TransDirBillUnAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Used only to log a debug line when the session is registered.
	 */
	private static Log logger = LogFactory.getLog(TransDirBillUnAuditOp.class);

	/**
	 * 功能描述：准备属性字段
	 * 参数：e
	 * 返回值：void
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = e.getFieldKeys();
		fields.add("inorg");// 转入组织
		fields.add("transtype");// 调拨类型
		fields.add("isfreegift");// 是否赠品
		fields.add("warehouse");// 转出仓库
		fields.add("location");// 转出仓位
		fields.add("outinvstatus");// 出库库存状态
		fields.add("outinvtype");// 出库库存类型
		fields.add("project");// 项目
		fields.add("ownertype");// 货主类型
		fields.add("owner");// 货主
		fields.add("keepertype");// 保管者类型
		fields.add("keeper");// 保管者
		fields.add("outwarehouse");
		fields.add("mainbillentity");// 主单据实体
		fields.add("mainbillid");// 主单据id
	}

	/**
	 * 事务结束时注册分布式事务，删除下游协同单据
	 * 参数：e事务结束事件对象
	 * 返回值：void
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
	    // Runs in the transaction's end hook, so the session registration happens alongside the
	    // un-audit's own changes.
	    DynamicObject[] dataEntities = e.getDataEntities();
	    callSrmService(dataEntities);
	}

	/**
	 * 查找下推生成的pur_moduledelivery单据，注册分布式事务以同步删除
	 */
	private void callSrmService(DynamicObject[] invBills) {

		// This entity name is both the source type for the tracking lookup and the prefix of each
		// business info entry.
		String srcBillType = billEntityType.getName();
		List<Long> sourceIds = new ArrayList<>(invBills.length);
		for (DynamicObject bill : invBills) {
			long id = bill.getLong("id");
			sourceIds.add(id);
		}
		// An empty bill array ends here, before any tracking lookup.
		if (sourceIds.isEmpty()) {
			return;
		}

		// The result maps each target entity number to the ids of that type found downstream of
		// the given source ids.
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(srcBillType,
				sourceIds.toArray(new Long[0]));

		if (targetBills == null || targetBills.isEmpty()) {
			return;
		}
		// Targets of other entity types are ignored.
		Set<Long> targetIdsSet = targetBills.get("pur_moduledelivery");
		if (targetIdsSet == null || targetIdsSet.isEmpty()) {
			return;
		}

		// The id set is copied into a list and passed under "ids", with the entity name under
		// "entityName", as the single "param" entry of the registered call.
		List<Long> targetIds = targetIdsSet.stream().collect(Collectors.toList());

		Map<String, Object> param = new HashMap<>(16);
		param.put("ids", targetIds);
		param.put("entityName", "pur_moduledelivery");

		logger.debug("im_transdirbill_unaudit:注册分布式事务");
		// 注册分布式事务
		ECGlobalSession.begin("im_transdirbill_unaudit", DBRoute.of("scm"), GlobalSessionType.COMBINATION);
		CommonParam commonParam = new CommonParam();
		commonParam.put("param", param);
		ECGlobalSession
				.register("scmc", "im", "TransDirUnAuditCallSrmService", commonParam, "callSrmService");
		ECGlobalSession.setBusinessType("deleteSrmBill");

		// One entry per source bill in the form name#id, e.g. ids 7 and 9 give name#7 and name#9.
		List<String> businessInfoList = new ArrayList<>(sourceIds.size());
		for (Long billId : sourceIds) {
			businessInfoList.add(srcBillType + "#" + billId.toString());
		}
		ECGlobalSession.setBusinessInfo(businessInfoList);
		ECGlobalSession.setAsync(false);
	}


}
