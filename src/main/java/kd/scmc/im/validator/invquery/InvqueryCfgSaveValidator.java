/*
 * Checks inventory-query configurations before save. For each entity it runs four checks in a
 * fixed order: the scheme settings, the mapping rows, the return rows, then the out-rule setup.
 * Each check adds error messages to the same entity and none stops the others, so one save can
 * report several problems together. Three of the checks read the entryentity rows, where a
 * non-empty column name with no "." is taken as a bill-header field, as the error messages state.
 * The out-rule checks apply only when usetype is "B".
 */
package kd.scmc.im.validator.invquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.consts.InvqueryCfgConst;

/**
 * 库存查询配置保存校验器
 */
public class InvqueryCfgSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            // 方案信息校验
            validSettingParam(extendedDataEntity);
            // 映射方案字段校验
            validMappingField(extendedDataEntity);
            // 返回单据字段校验
            validReturnField(extendedDataEntity);
            // 出库规则 校验
            validOutRule(extendedDataEntity);
        }
    }

    // 返回字段不允许选择单据头字段
    private void validReturnField(ExtendedDataEntity extendedDataEntity) {
        DynamicObject invCfg = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            String returnCol = entry.getString("returncol");
            String returnColNo = entry.getString("returncolno");
            // A column containing "." is left alone. For example, returncol "billno" with update
            // true gives an error, while "billentry.qty" or an empty column passes. The error
            // shows returncolno, not returncol.
            if (StringUtils.isNotEmpty(returnCol) && !returnCol.contains(".")) {
                boolean update = entry.getBoolean("update");
                if (update) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "关联返回单据字段【{0}】映射配置错误，不允许将库存字段返回单据头。",
                        "InvqueryCfgSaveValidator_10", "scmc-im-opplugin", new Object[] {returnColNo}));
                }
            }
        }
    }

    /**
     * 提示 1. 插件全名、关闭回调参数。 2. 不更新库存字段标识在指定单据中存在检查
     * 
     * @param extendedDataEntity
     */
    private void validSettingParam(ExtendedDataEntity extendedDataEntity) {
        // Runs two independent checks on header fields, and both can add messages for the same
        // entity.
        DynamicObject invCfg = extendedDataEntity.getDataEntity();

        String dealType = invCfg.getString("dealtype");
        String actionId = invCfg.getString("actionid");
        String pluginName = invCfg.getString("pluginname");

        // In plugin mode, the plugin name and the close-callback action are checked separately. If
        // both are blank, two messages are added.
        if ("plugindeal".equals(dealType)) {
            if (StringUtils.isBlank(pluginName)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入插件全名。",
                    "InvqueryCfgSaveValidator_0", "scmc-im-opplugin", new Object[0]));
            }
            if (StringUtils.isBlank(actionId)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入关闭回调参数。",
                    "InvqueryCfgSaveValidator_1", "scmc-im-opplugin", new Object[0]));
            }
        }

        String notUpdateKey = invCfg.getString("entrynoupdatefieldkey");
        // Runs only when a no-update key is entered and a source bill is chosen. The null check
        // also guards the dereference on the next line.
        if (StringUtils.isNotBlank(notUpdateKey) && invCfg.getDynamicObject("srcbillobj") != null) {
            // The source bill's number serves as the entity name passed to
            // MetadataServiceHelper.getDataEntityType.
            String billEntity = invCfg.getDynamicObject("srcbillobj").getString("number");
            // 在源单中查找库存字段对应的字段是否存在
            IDataEntityProperty property =
                MetadataServiceHelper.getDataEntityType(billEntity).findProperty(notUpdateKey);
            // findProperty returned nothing for the key on the source bill's entity type, so the
            // configured field name is rejected.
            if (property == null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("“不更新库存字段标识”在单据中不存在，请检查配置。",
                    "InvqueryCfgSaveValidator_11", "scmc-im-opplugin", new Object[0]));
            }
        }
    }

    // 映射方案字段校验
    private void validMappingField(ExtendedDataEntity extendedDataEntity) {
        DynamicObject invCfg = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            String srcbillcol = entry.getString("srcbillcol");
            String srcbillcolNo = entry.getString("srcbillcolno");
            // Same header-field test as the return check, but here either the update or the match
            // flag is enough to fail a header column.
            if (StringUtils.isNotEmpty(srcbillcol) && !srcbillcol.contains(".")) {
                boolean update = entry.getBoolean("update");
                boolean match = entry.getBoolean("match");
                if (update || match) {
                    // Unlike the return check, the column number goes in through String.format's
                    // %s, not through a ResManager placeholder.
                    addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("“%s”字段映射配置错误，无法将库存字段返回单据头。",
                            "InvqueryCfgSaveValidator_3", "scmc-im-opplugin", new Object[0]),
                        srcbillcolNo));
                    continue;
                }
            }
        }
    }

    /**
     * For usetype "B", every one of these must hold: a material row with both qfilter and update
     * set, an org row with qfilter set, exactly one quantity field from OUTRULEQTYFIELDS, and no
     * row with both qfilter and fristout. Any other usetype skips all of them.
     */
    private void validOutRule(ExtendedDataEntity data) {
        DynamicObject invCfg = data.getDataEntity();

        String useType = invCfg.getString("usetype");
        if (!"B".equals(useType)) {
            return;
        }

        DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        List<String> qtyFields = new ArrayList<>(9);
        boolean isConfigMaterial = false;
        boolean isConfigInvOrg = false;
        // Each row is checked on its own. If material or org is mapped twice, each copy is
        // validated and can add its own message.
        for (DynamicObject entry : entries) {
            String invaccCol = entry.getString("invacccol");
            if ("material".equals(invaccCol)) {
                isConfigMaterial = true;
                if (!entry.getBoolean("qfilter") || !entry.getBoolean("update")) {
                    addErrorMessage(data, ResManager.loadKDString("“物料”字段必须设为“查询条件”及“返回单据”。",
                        "InvqueryCfgSaveValidator_4", "scmc-im-opplugin", new Object[0]));
                }
            } else if ("org".equals(invaccCol)) {
                isConfigInvOrg = true;
                if (!entry.getBoolean("qfilter")) {
                    addErrorMessage(data, ResManager.loadKDString("“库存组织”字段必须设为“查询条件”。",
                        "InvqueryCfgSaveValidator_5", "scmc-im-opplugin", new Object[0]));
                }
            } else if (InvqueryCfgConst.OUTRULEQTYFIELDS.contains(invaccCol)) {
                qtyFields.add(invaccCol);
            }

            // This runs for every row, including the material and org rows. The message cites the
            // row's seq.
            if (entry.getBoolean("qfilter") && entry.getBoolean("fristout")) {
                addErrorMessage(data, String.format(ResManager.loadKDString("第%s行，不允许同时设置为“查询条件”与“优先出库”。",
                    "InvqueryCfgSaveValidator_6", "scmc-im-opplugin", new Object[0]), entry.getInt("seq")));
            }
        }

        // Missing-row errors are raised only after the whole loop, because a row anywhere in the
        // collection satisfies them.
        if (!isConfigMaterial) {
            addErrorMessage(data, ResManager.loadKDString("请配置“物料”字段。", "InvqueryCfgSaveValidator_7",
                "scmc-im-opplugin", new Object[0]));
        }
        if (!isConfigInvOrg) {
            addErrorMessage(data, ResManager.loadKDString("请配置“库存组织”字段。", "InvqueryCfgSaveValidator_8",
                "scmc-im-opplugin", new Object[0]));
        }
        // A count of zero or of two or more fails. For example, mapping both available and on-hand
        // quantity gives size 2, which is an error.
        if (qtyFields.size() != 1) {
            addErrorMessage(data,
                ResManager.loadKDString("库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个。",
                    "InvqueryCfgSaveValidator_9", "scmc-im-opplugin", new Object[0]));
        }
    }
}
