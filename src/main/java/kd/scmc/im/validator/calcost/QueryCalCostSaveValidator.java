/*
 * Validates saving of a costing-query form through three independent checks per entity, each able
 * to add its own error. The checks confirm that a data-range formula is filled in, that an account
 * type or cost account is given when the main-cost-account flag is off, and that the chosen
 * operation key exists among the operations defined for the selected inventory bill type.
 */
package kd.scmc.im.validator.calcost;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 标题：计价查询表单保存校验
 *
 */
public class QueryCalCostSaveValidator extends AbstractValidator {


    /**
     * 校验入口
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkDataRange(dataEntity);
            checkCostAccount(dataEntity);
            checkOperation(dataEntity);
        }
    }

    /**
     * 调用服务的操作
     * @param dataEntity
     */
    private void checkOperation(ExtendedDataEntity dataEntity) {
        // The set is filled from the bill type's operation metadata, and membership in it is the
        // only test applied to the operation field.
        Set<String> opKeys = new HashSet<String>(16);
        String operationNum = dataEntity.getDataEntity().getString("operation");
        DynamicObject imBill = dataEntity.getDataEntity().getDynamicObject("imbill");
        // Without a selected imbill there is no operation list to compare against, so this check
        // passes silently.
        if (imBill == null) {
            return;
        }
        String imBillNum = imBill.getString("number");
        // Operations are looked up by the bill's number, which serves as the entity key in the
        // metadata cache.
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(imBillNum);
        for (Map<String, Object> operation : operations) {
            String opKey = (String) operation.get("key");
            opKeys.add(opKey);
        }
        // A blank or unknown operation value fails here unless some operation entry carries the
        // same key.
        if (!opKeys.contains(operationNum)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“调用服务的操作”。", "QueryCalCostSaveValidator_2", "scmc-im-opplugin", new Object[0]));
        }
    }


    /**
     * 数据范围必填
     *
     * @param dataEntity dataEntity
     */
    private void checkDataRange(ExtendedDataEntity dataEntity) {
        String filterFormula = dataEntity.getDataEntity().getString("filterformula_tag");
        // A null, empty or whitespace-only formula counts as missing.
        if (StringUtils.isBlank(filterFormula)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写数据范围。", "QueryCalCostSaveValidator_0", "scmc-im-opplugin", new Object[0]));
        }
    }

    /**
     * 成本主账簿为"否"时，账簿类别和成本账簿至少填写一项
     *
     * @param dataEntity dataEntity
     */
    private void checkCostAccount(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        // With the flag on, the account type and cost account fields are not examined at all.
        boolean mainAccount = entity.getBoolean("iscostmainaccount");
        // When the flag is off, at least one of account type
        // and cost account must be set.
        if (!mainAccount) {
            Object accountType = entity.get("accounttype");
            Object costAccount = entity.get("costaccount");
            if (accountType == null && costAccount == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("成本主账簿为“否”时，账簿类别和成本账簿必须有1项有值。", "QueryCalCostSaveValidator_1", "scmc-im-opplugin", new Object[0]));
            }
        }
    }
}
