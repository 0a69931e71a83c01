/*
 * After the submit transaction, builds write-back data from the submitted bills, sends it to a
 * purchase-side service, and fails the operation when that service reports failure.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.helper.ScmPurDownPushInvHelper;

/**
 * @desc 直接调拨单提交插件
 */
public class TransDirSubmitWriteBackScmOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		Map<Long, Map<String, Object>> param = ScmPurDownPushInvHelper.buildWriteBackParam(e.getDataEntities());
		// No remote call is made when the helper builds no entries.
		if(!param.isEmpty()) {
			Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm",
					"pur", "IBillGenericService", "updatePurModulereceiptDownStreamData",
					new Object[] { param });
			// A null or empty result, or one without a success flag, passes silently; only an
			// explicit false throws, and it carries the service's message.
			if (result != null && !result.isEmpty()) {
				Boolean success = (Boolean) result.get("success");
				if (Boolean.FALSE.equals(success)) {
					String message = (String) result.get("message");
					throw new KDBizException(message);
				}
			}
		}
	}
}
