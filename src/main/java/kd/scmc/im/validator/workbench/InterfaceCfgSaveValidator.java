/*
 * Runs two save-time checks over every row of a batch of interface configurations. taskUniqueCheck
 * queries stored enabled configurations for the task types of rows not loaded from the database.
 * It flags the new enabled rows whose task type already has one. interfaceFieldCheck then calls
 * srcBillFieldCheck on each row and resolves each target field against the target bill's metadata,
 * reporting multi-class base data fields whose type field is not configured. The static helpers
 * getTarFieldSet and getInterfaceFieldMap read the entryentity rows that both checks depend on.
 */
package kd.scmc.im.validator.workbench;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>传入提交参数的有效性校验器：保存时校验</p>
 * <p>
 * 1. 任务分类唯一性校验
 * 2. 来源单据工作台模型字段，校验是否正确配置
 * 3. 要处理单据多类别基础资料，目标单字段，校验是否正确配置
 * </p>
 *
 */
public class InterfaceCfgSaveValidator extends AbstractValidator {

    /**
     * The entry fields carry the entryentity prefix so that the entry rows hold tarbillfield and
     * interfacefield when getTarFieldSet and getInterfaceFieldMap read them.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("tasktype");
        fieldSet.add("enable");
        fieldSet.add("tarbill");
        fieldSet.add("entryentity.tarbillfield");
        fieldSet.add("entryentity.interfacefield");
        return fieldSet;
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] entities = getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }

        // Both checks always run, so one row can collect messages from each.
        taskUniqueCheck(entities);
        interfaceFieldCheck(entities);
    }

    /**
     * 任务分类唯一性校验
     *
     */
    private void taskUniqueCheck(ExtendedDataEntity[] entities) {

        // The set is empty when every row came from the database, and then no query is made.
        Set<Object> taskIdSet = getTaskTypeId(entities);
        if (taskIdSet.isEmpty()) {
            return;
        }

        String entityKey = getEntityKey();
        QFilter qFilter = new QFilter("tasktype", "in", taskIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "id,tasktype,enable", qFilter.toArray());
        // Holds the ids of task types that already have a stored enabled configuration, one entry
        // per stored row.
        List<Long> taskTypeIdList = query.stream().map((row) -> {
            return row.getLong("tasktype");
        }).collect(Collectors.toList());
        if (taskTypeIdList.isEmpty()) {
            return;
        }

        String errorMsgTpl =
            ResManager.loadKDString("任务分类“%1$s(%2$s)”，不能同时存在多条启用的配置，请禁用原有配置后重试。",
                "InterfaceCfgSaveOp_0", "scmc-im-opplugin");

        // A new, enabled row whose task type has a stored enabled config is flagged; disabled rows
        // and rows loaded from the database are not, as getTaskTypeId leaves the latter out too.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bizData = entity.getDataEntity();
            DynamicObject taskType = bizData.getDynamicObject("tasktype");
            boolean isNewEnabled = bizData.getBoolean("enable") && !bizData.getDataEntityState().getFromDatabase();
            if (isNewEnabled && taskTypeIdList.contains(taskType.getLong("id"))) {
                addErrorMessage(entity, String.format(errorMsgTpl, taskType.get("name"), taskType.get("number")));
            }
        }

    }

    /**
     * 校验任务分类配置
     *
     */
    private void interfaceFieldCheck(ExtendedDataEntity[] entities) {

        // For each row, the source-field check runs first. The target bill's number then selects
        // the metadata whose getAllFields map is searched by bare field key.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bizData = entity.getDataEntity();
            srcBillFieldCheck(entity);
            DynamicObject tarBill = bizData.getDynamicObject("tarbill");
            String tarBillNumber = tarBill.getString("number");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tarBillNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Set<String> tarFieldSet = getTarFieldSet(bizData);
            // The set holds each entry's raw tarbillfield value, so a null element is skipped
            // rather than split.
            for (String tarBillField : tarFieldSet) {
                if (tarBillField == null) {
                    continue;
                }
                // Tracing two keys: "billentry.material" gives entryKey "billentry" and fieldKey
                // "material", while "supplier" gives entryKey "" and fieldKey "supplier". A key
                // with three or more parts goes to the else branch and is looked up whole.
                String[] keySplit = tarBillField.split("\\.");
                String entryKey = "";
                String fieldKey = "";
                if (keySplit.length == 2) {
                    entryKey = keySplit[0];
                    fieldKey = keySplit[1];
                } else {
                    fieldKey = tarBillField;
                }
                // The lookup drops the entry prefix. A missing field gives null, which fails
                // instanceof and is skipped like any field that is not an ItemClassProp.
                IDataEntityProperty iDataEntityProperty = allFields.get(fieldKey);
                if (iDataEntityProperty instanceof ItemClassProp) {
                    String typePropName = ((ItemClassProp)iDataEntityProperty).getTypePropName();
                    IDataEntityProperty itemTypeProp = allFields.get(typePropName);
                    // The partner type field is found through getTypePropName in the same field
                    // map and cast to ItemClassTypeProp.
                    itemClassPropFieldCheck(entity, tarFieldSet, entryKey, (ItemClassProp)iDataEntityProperty,
                        (ItemClassTypeProp)itemTypeProp);
                }
            }
        }

    }

    /**
     * The type field must appear in tarFieldSet under the same entry prefix as the multi-class
     * field. For "billentry.material" with type prop "materialtype", "billentry.materialtype" must
     * be configured, while a header field needs only the bare name.
     */
    private void itemClassPropFieldCheck(ExtendedDataEntity entity, Set<String> tarFieldSet, String entryKey,
        ItemClassProp itemClassProp, ItemClassTypeProp itemTypeProp) {

        String typePropName = itemClassProp.getTypePropName();
        if (!StringUtils.isEmpty(entryKey)) {
            typePropName = entryKey + "." + typePropName;
        }
        if (!tarFieldSet.contains(typePropName)) {
            // When a field belongs to an entry, its name is prefixed with the entry's display
            // name, such as "Details.Material", so the message shows where each field lives.
            IDataEntityType itemClassParent = itemClassProp.getParent();
            String displayName = itemClassProp.getDisplayName().getLocaleValue();
            if (itemClassParent instanceof EntryType) {
                displayName = itemClassParent.getDisplayName().getLocaleValue() + "."
                    + itemClassProp.getDisplayName().getLocaleValue();
            }
            IDataEntityType itemTypePropParent = itemTypeProp.getParent();
            String displayTypeName = itemTypeProp.getDisplayName().getLocaleValue();
            if (itemTypePropParent instanceof EntryType) {
                displayTypeName = itemTypePropParent.getDisplayName().getLocaleValue() + "."
                    + itemTypeProp.getDisplayName().getLocaleValue();
            }
            String errorMsgTpl = ResManager.loadKDString(
                "多类别基础资料字段“%1$s”，未配置基础资料类型字段“%2$s”，请配置后重试。", "InterfaceCfgSaveOp_1",
                "scmc-im-opplugin");
            addErrorMessage(entity, String.format(errorMsgTpl, displayName, displayTypeName));
        }
    }

    /**
     * 获取目标字段集合
     *
     * @param interfaceCfgDy 接口字段配置数据包
     * @return 目标字段集合
     */
    public static Set<String> getTarFieldSet(DynamicObject interfaceCfgDy) {
        // A null data packet gives an empty set, so the caller's loop does nothing.
        if (interfaceCfgDy == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection interfaceCfgColl = interfaceCfgDy.getDynamicObjectCollection("entryentity");
        // Entry rows that share a target field collapse into one element because the values are
        // collected into a set.
        return interfaceCfgColl.stream().map((row) -> {
            return row.getString("tarbillfield");
        }).collect(Collectors.toSet());
    }

    /**
     * The enable flag is not read here; taskUniqueCheck filters on it when it flags rows.
     */
    private Set<Object> getTaskTypeId(ExtendedDataEntity[] entities) {
        Set<Object> taskIdSet = new HashSet<>(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bizData = entity.getDataEntity();
            DynamicObject taskType = bizData.getDynamicObject("tasktype");
            // 只校验非数据库加载的数据
            boolean isFromDataBase = bizData.getDataEntityState().getFromDatabase();
            if (!isFromDataBase) {
                taskIdSet.add(taskType.getPkValue());
            }
        }
        return taskIdSet;
    }

    /**
     * 来源单据工作台模型字段，是否正确配置
     *
     * @param entity 实体
     */
    private void srcBillFieldCheck(ExtendedDataEntity entity) {
        DynamicObject bizData = entity.getDataEntity();

        DynamicObject taskType = bizData.getDynamicObject("tasktype");
        // 任务分类中，关联生成标记
        boolean isRelationCreate = taskType.getBoolean("isrelationcreate");
        if (isRelationCreate) {
            MainEntityType workBenchModal = EntityMetadataCache.getDataEntityType("im_workbench_modal");
            // The names come out of a HashSet, so their order in the joined message need not
            // follow the order of the checks.
            Set<String> errorFieldNameSet = new HashSet<>(4);

            Map<String, String> interfaceFieldMap = getInterfaceFieldMap(bizData);
            String srcBillIdField = interfaceFieldMap.get("sourcebillid");
            String srcBillNoField = interfaceFieldMap.get("sourcebillno");
            String srcBillRowIdField = interfaceFieldMap.get("sourcerowid");

            if (StringUtils.isBlank(srcBillIdField)) {
                DynamicProperty property = workBenchModal.getProperty("sourcebillid");
                errorFieldNameSet.add(property.getDisplayName().getLocaleValue());
            }
            if (StringUtils.isBlank(srcBillNoField)) {
                DynamicProperty property = workBenchModal.getProperty("sourcebillno");
                errorFieldNameSet.add(property.getDisplayName().getLocaleValue());
            }
            if (StringUtils.isBlank(srcBillRowIdField)) {
                DynamicProperty property = workBenchModal.getProperty("sourcerowid");
                errorFieldNameSet.add(property.getDisplayName().getLocaleValue());
            }

            if (!errorFieldNameSet.isEmpty()) {
                // The names are joined with "、" and put in place of {0}, so one message per row
                // lists every missing field. For example, missing bill id and row id gives one
                // error that names both.
                String errorMsg = ResManager.loadKDString("任务分类为关联生成时，“{0}”必须配置。", "IM-E-655671",
                    "scmc-im-opplugin", String.join("、", errorFieldNameSet));
                addErrorMessage(entity, errorMsg);
            }
        }
    }

    /**
     * 获取接口字段与目标字段映射
     *
     * @param interfaceCfgDy 接口字段配置数据包
     * @return Map<接口字段, 目标字段>
     */
    public static Map<String, String> getInterfaceFieldMap(DynamicObject interfaceCfgDy) {
        if (interfaceCfgDy == null) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection interfaceCfgColl = interfaceCfgDy.getDynamicObjectCollection("entryentity");
        if (interfaceCfgColl == null || interfaceCfgColl.isEmpty()) {
            return Collections.emptyMap();
        }

        // Rows with a blank interfacefield or tarbillfield are left out. If two rows share an
        // interface field, the later row overwrites the earlier one.
        Map<String, String> fieldMap = new HashMap<>(interfaceCfgColl.size());
        for (DynamicObject interfaceCfg : interfaceCfgColl) {
            String interfaceField = interfaceCfg.getString("interfacefield");
            String tarBillField = interfaceCfg.getString("tarbillfield");
            if (StringUtils.isNotBlank(interfaceField) && StringUtils.isNotBlank(tarBillField)) {
                fieldMap.put(interfaceField, tarBillField);
            }
        }
        return fieldMap;
    }

}
