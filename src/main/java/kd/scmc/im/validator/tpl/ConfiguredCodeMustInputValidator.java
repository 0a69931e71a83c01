/*
 * Checks billentry rows of each bill, and the afterentity rows under them when the row type has
 * that field, against the material master's configproperties and the row's configured code. A
 * material whose configproperties equals CONFIGURABLE must carry a configured code, and any
 * configured code that is present must belong to the same material. validate walks dataEntities
 * and hands each bill to checkConfiguredCodeAndTrackNum. That method reports each problem as an
 * Error message on the bill, naming rows by 1-based position and the entry's display name.
 * preparePropertys extends the base field set so that the code fields of both entry levels are
 * loaded.
 */
package kd.scmc.im.validator.tpl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * 物料配置属性为配置件时，配置号不能为空，且配置号须与物料匹配
 *
 */
public class ConfiguredCodeMustInputValidator extends AbstractValidator {
    /**
     * Field read on the material master (masterid), not on the inventory-info record held by the
     * row.
     */
    private static final String CONFIGPROPERTIES = "configproperties";
    /**
     * Only this configproperties value makes an empty configured code an error; the material-match
     * check below runs whatever the value is.
     */
    private static final String CONFIGURABLE = "2";

    @Override
    public Set<String> preparePropertys() {
        // Adds to the base set rather than replacing it, so the fields the base validator already
        // requests stay loaded.
        Set<String> set = super.preparePropertys();
        set.add("configuredcode");
        set.add("tracknumber");

        //第二组物料/配置号
        set.add("configuredcode1");
        set.add("tracknumber1");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            checkConfiguredCodeAndTrackNum(entity);
        }
    }

    /**
     * 检查分录及子分录的配置号
     */
    private void checkConfiguredCodeAndTrackNum(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        // A bill without billentry rows has nothing to check and gets no message.
        if (col == null || col.isEmpty()) {
            return;
        }
        // Computed once per bill and reused in every message for its rows.
        String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();

        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);

            // Rows whose material or masterid is missing are skipped with no message, so a
            // configured code on such a row is never checked.
            DynamicObject materialInvInfo = row.getDynamicObject("material");
            if (materialInvInfo == null) {
                continue;
            }
            DynamicObject material = materialInvInfo.getDynamicObject("masterid");
            if (material == null) {
                continue;
            }
            String configProperties = material.getString(CONFIGPROPERTIES);
            DynamicObject configuredCode = row.getDynamicObject("configuredcode");
            // Calling equals on the constant makes a null configProperties count as not
            // configurable, not as an exception.
            if (CONFIGURABLE.equals(configProperties) && null == configuredCode) {
                // 第{0}行{1}的物料配置属性为配置件，配置号不允许为空。
                String emptyMsg = ResManager.loadKDString("第%1$s行%2$s的物料配置属性为配置件，配置号不允许为空。",
                        "ConfiguredCodeMustInputValidator_13", "scmc-im-opplugin");
                // The index is reported 1-based, e.g. the third row (i = 2) appears as row 3.
                this.addMessage(entity, String.format(emptyMsg, (i + 1), entryName),
                        ErrorLevel.Error);
            }

            // Runs independently of the empty-code check, but the two never fire for the same row
            // because that check needs a null code.
            if (null != configuredCode) {
                DynamicObject configCodeMaterial = configuredCode.getDynamicObject("material");
                Object materialPkValue = material.getPkValue();
                // Compares the master's primary key with the key of the material on the
                // configured-code record; the number of each goes into the message.
                if (!materialPkValue.equals(configCodeMaterial.getPkValue())) {
                    // 第{0}行{1}的配置号“{2}”与单据物料“{3}”不匹配，请检查。
                    String mismatchMsg = ResManager
                            .loadKDString("第%1$s行%2$s的配置号“%3$s”与单据物料“%4$s”不匹配，请检查。",
                                    "ConfiguredCodeMustInputValidator_12", "scmc-im-opplugin");
                    this.addMessage(entity,
                            String.format(mismatchMsg, (i + 1), entryName, configuredCode.get("number"), material.get("number")),
                            ErrorLevel.Error);
                }
            }

            // The sub-entry pass runs only when the row's type declares afterentity, so bills
            // without a sub-entry still pass through this validator.
            boolean containAfterEntity = MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity");
            if (containAfterEntity) {
                // 第{0}行{1}对应的第{2}行{3}的物料配置属性为配置件，配置号不允许为空。
                DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                // Sub-row messages give both positions, e.g. parent i = 1 and sub-row j = 0 are
                // reported as row 2 and row 1.
                String subEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();
                int size = afterEntries.size();
                DynamicObject afterEntry;
                for (int j = 0; j < size; j++) {
                    afterEntry = afterEntries.get(j);
                    // material1 and configuredcode1 play the roles of material and configuredcode
                    // on the parent row, with the same skip rules.
                    DynamicObject afterMaterialInvInfo = afterEntry.getDynamicObject("material1");
                    if (afterMaterialInvInfo == null) {
                        continue;
                    }
                    DynamicObject afterMaterial = afterMaterialInvInfo.getDynamicObject("masterid");
                    if (afterMaterial == null) {
                        continue;
                    }
                    String afterConfigProperties = afterMaterial.getString(CONFIGPROPERTIES);
                    DynamicObject afterConfiguredcode = afterEntry.getDynamicObject("configuredcode1");

                    if (CONFIGURABLE.equals(afterConfigProperties) && null == afterConfiguredcode) {
                        String afterEmptyMsg = ResManager
                                .loadKDString("第%1$s行%2$s对应的第%3$s行%4$s的物料配置属性为配置件，配置号不允许为空。",
                                        "ConfiguredCodeMustInputValidator_10",
                                        "scmc-im-opplugin");
                        this.addMessage(entity, String.format(afterEmptyMsg, (i + 1), entryName, (j + 1), subEntryName),
                                ErrorLevel.Error);
                    }
                    if (null != afterConfiguredcode) {
                        DynamicObject configCodeMaterial = afterConfiguredcode.getDynamicObject("material");
                        Object materialPkValue = afterMaterial.getPkValue();
                        if (!materialPkValue.equals(configCodeMaterial.getPkValue())) {
                            // 第{0}行{1}对应的第{2}行{3}的配置号“{4}”与单据物料“{5}”不匹配，请检查。
                            String afterMismatchMsg = ResManager
                                    .loadKDString("第%1$s行%2$s对应的第%3$s行%4$s的配置号“%5$s”与单据物料“%6$s”不匹配，请检查。",
                                            "ConfiguredCodeMustInputValidator_11",
                                            "scmc-im-opplugin");
                            this.addMessage(entity,
                                    String.format(afterMismatchMsg, (i + 1), entryName, (j + 1), subEntryName,
                                            afterConfiguredcode.get("number"), afterMaterial.get("number")),
                                    ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }
}
