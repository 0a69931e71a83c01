/*
 * Requires an operator when the bill's organization has the foperatorgroupisolate app parameter
 * on. validate first fetches parameters for every org in the batch in one call through
 * getAppParameters, keyed by org id string. If nothing comes back it adds no message; otherwise it
 * runs checkOperator per bill. For im_transdirbill both org and outorg are looked up, so operator
 * and outoperator are checked against the isolation of each side, and transtype A requires both of
 * them. Each bill gets at most one error, whether for a missing org or outorg or from the
 * isolation rules.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.AppParameterHelper;

/**
 * 组织级业务组数据隔离，库管为必录
 *
 */
public class OperatorSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, Map<String, Object>> opGroupIsolateMap = this.getAppParameters();
        if (opGroupIsolateMap == null || opGroupIsolateMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity entity : this.dataEntities) {
            checkOperator(entity,opGroupIsolateMap);
        }
    }

    //业务参数<Map<orgId,<参数名,参数值>>
    private Map<String, Map<String, Object>> getAppParameters() {

        // Initial capacity is the bill count; transfer bills can add a second id and the list
        // grows.
        List<Long> orgIds = new ArrayList<>(this.dataEntities.length);
        String formId = this.getValidateContext().getBillEntityType().getName();
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                // The cast requires the org primary key to be a Long.
                orgIds.add((long) org.getPkValue());
            }
            if ("im_transdirbill".equals(formId)) {
                //调拨单增加调出组织
                DynamicObject outOrg = bill.getDynamicObject("outorg");
                if (outOrg != null) {
                    orgIds.add((long) outOrg.getPkValue());
                }
            }
        }
        // The result is keyed by org id string, matching the getPkValue().toString() lookups in
        // checkOperator.
        return AppParameterHelper.getBatchAppParameterByFormId(formId, orgIds);
    }

    private void checkOperator(ExtendedDataEntity entity,Map<String, Map<String, Object>> opGroupIsolateMap) {
        DynamicObject bill = entity.getDataEntity();
        // Here the form id comes from the bill's own type, while getAppParameters reads it from
        // the validate context.
        String formId = bill.getDataEntityType().getName();
        boolean isTransDirBill = "im_transdirbill".equals(formId);
        DynamicObject org = (DynamicObject) bill.get("org");
        if (org == null) {
            this.addErrorMessage(entity, ResManager.loadKDString("请填写组织", "OperatorSubmitValidator_12", "scmc-im-opplugin"));
            return;
        }
        String msg = "";
        // For im_invcountbill the biztype exemption below is not applied.
        if(!"im_invcountbill".equals(formId)){
            DynamicObject bizType = bill.getDynamicObject("biztype");
            // 业务类型编码为380或370时不校验库管员
            boolean isMeasureAdjustBizType = bizType != null && ("380".equals(bizType.get("number")) || "370".equals(bizType.get("number")));
            if (isMeasureAdjustBizType) {
                return;
            }
        }
        // An org with no parameter entry yields a null map, and isolation is then treated as off.
        Map<String, Object> opGroupMap = opGroupIsolateMap.get(org.getPkValue().toString());
        Object operatorGroupIsolate = null;
        if (opGroupMap != null) {
            operatorGroupIsolate = opGroupMap.get("foperatorgroupisolate");
        }

        // Only a Boolean true turns isolation on; null or any other type counts as off.
        if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
            // A non-transfer bill that has an operator passes at once.
            if (!isTransDirBill && bill.get("operator") != null) {
                return;
            } else if (isTransDirBill && "A".equals(bill.getString("transtype"))
                    && (bill.get("operator") == null || bill.get("outoperator") == null)) {
                //提示： 当前调入、调出组织已开启业务组数据隔离，请选择调入库管员或调出库管员。
                msg = ResManager.loadKDString("当前调入、调出组织已开启业务组数据隔离，请选择调入库管员或调出库管员。"
                        , "OperatorSubmitValidator_11", "scmc-im-opplugin");
            } else if (isTransDirBill && (bill.get("operator") == null || bill.get("outoperator") == null)) {
                // A non-A transfer with an operator missing: if outorg is isolated, both sides are
                // asked for; otherwise only a missing inbound operator is reported, and a missing
                // outoperator alone adds no message.
                DynamicObject outOrg = (DynamicObject) bill.get("outorg");
                if (outOrg == null) {
                    this.addErrorMessage(entity, ResManager.loadKDString("请填写组织",
                            "OperatorSubmitValidator_12", "scmc-im-opplugin"));
                    return;
                }
                Map<String, Object> outOpGroupMap = opGroupIsolateMap.get(outOrg.getPkValue().toString());
                Object outOrgOperatorGroupIsolate = null;
                if (outOpGroupMap != null) {
                    outOrgOperatorGroupIsolate = outOpGroupMap.get("foperatorgroupisolate");
                }
                if (outOrgOperatorGroupIsolate instanceof Boolean && (Boolean) outOrgOperatorGroupIsolate) {
                    //提示： 当前调入、调出组织已开启业务组数据隔离，请选择调入库管员或调出库管员。
                    msg = ResManager.loadKDString("当前调入、调出组织已开启业务组数据隔离，请选择调入库管员或调出库管员。"
                            , "OperatorSubmitValidator_11", "scmc-im-opplugin");

                } else if (bill.get("operator") == null) {
                    //提示： 当前调入组织已启用业务组数据隔离，请选择调入库管员后再进行提交。
                    msg = ResManager.loadKDString("当前调入组织已启用业务组数据隔离，请选择调入库管员后再进行提交。", "OperatorSubmitValidator_7", "scmc-im-opplugin");
                }
            } else if ("im_purreceivebill".equals(formId) && bill.get("operator") == null) {
                // Receiving bills get their own wording for the missing operator.
                msg = ResManager.loadKDString("当前收货组织已启用业务组数据隔离，请选择收货员后再进行提交。", "OperatorSubmitValidator_8", "scmc-im-opplugin");
            } else if (bill.get("operator") == null) {
                // im_mdc_omcmplinbill 且 modeltype 为 B 时不校验库管员
                boolean checkBizGroup = !"im_mdc_omcmplinbill".equals(formId) ||!"B".equals(bill.getString("modeltype")) ;
                // Trace: im_mdc_omcmplinbill with modeltype "B" gives false and adds no message;
                // any other form gives true.
                if (checkBizGroup) {
                    msg = ResManager.loadKDString("当前库存组织已启用业务组数据隔离，请选择库管员后再进行提交。", "OperatorSubmitValidator_9", "scmc-im-opplugin");
                }
            }
        } else if (isTransDirBill) {
            // The inbound org is not isolated here, so only the outbound side and outoperator are
            // checked.
            DynamicObject outOrg = (DynamicObject) bill.get("outorg");
            if (outOrg == null) {
                this.addErrorMessage(entity, ResManager.loadKDString("请填写组织",
                        "OperatorSubmitValidator_12", "scmc-im-opplugin"));
                return;
            }
            Map<String, Object> outOpGroupMap = opGroupIsolateMap.get(outOrg.getPkValue().toString());
            Object outOrgOperatorGroupIsolate = null;
            if (outOpGroupMap != null) {
                outOrgOperatorGroupIsolate = outOpGroupMap.get("foperatorgroupisolate");
            }
            if (outOrgOperatorGroupIsolate instanceof Boolean && (Boolean) outOrgOperatorGroupIsolate && bill.get("outoperator") == null) {
                //提示： 当前调出组织已启用业务组数据隔离，请选择调出库管员后再进行提交。
                msg = ResManager.loadKDString("当前调出组织已启用业务组数据隔离，请选择调出库管员后再进行提交。"
                        , "OperatorSubmitValidator_10", "scmc-im-opplugin");
            }
        }
        // An empty msg means no isolation rule fired, so the bill passes.
        if (!"".equals(msg)) {
            this.addErrorMessage(entity, msg);
        }
    }
}
