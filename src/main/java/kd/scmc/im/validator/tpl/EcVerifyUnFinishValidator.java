/*
 * Blocks the operation on im_purinbill and im_saloutbill bills whose ids still have unfinished
 * verification distributed transactions (per its message, unaudit). It does nothing unless
 * inter-system call parameter KC0005 is enabled and the distributed-transaction service switch is
 * open, and it ignores any other entity key. Ids of all bills in the batch go into one lookup, and
 * each bill whose id comes back gets an error.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.scmc.im.business.helper.SystemCallParamHelper;

public class EcVerifyUnFinishValidator extends AbstractValidator {

    private static final String AP_VERIFY = "ap_verify";//应付核销
    private static final String AR_VERIFY = "ar_verify";//应收核销

    @Override
    public void validate() {
        boolean sysCall = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0005");

        if (!sysCall || !ECServiceSwitch.isOpened()) {
            return;
        }
        String businessType;
        // The entity key picks which verification business type is looked up; there is one type
        // per supported bill.
        if ("im_purinbill".equals(this.entityKey)) {
            businessType = AP_VERIFY;
        } else if ("im_saloutbill".equals(this.entityKey)) {
            businessType = AR_VERIFY;
        } else {
            return;
        }
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Ids are read as strings so they can be matched against the string ids the lookup
        // returns.
        List<String> idList = new ArrayList<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            idList.add(bill.getString("id"));
        }
        // One call covers the whole batch rather than one query per bill.
        List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx(businessType, idList);
        if (!ObjectUtils.isEmpty(unFinishedIds)) {
            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                String id = bill.getString("id");
                // Only bills whose own id is returned are flagged; the rest of the batch passes.
                if (unFinishedIds.contains(id)) {
                    this.addErrorMessage(data, ResManager.loadKDString("存在未完成的核销分布式事务，不能反审核，请在“分布式管理>分布式事务>事务查询”菜单查看相关信息。", "EcVerifyUnFinishValidator_1", "scmc-im-opplugin"));
                }
            }
        }
    }

}
