/*
 * Checks a batch of saved configuration rows so that a task type does not end up with more than
 * one enabled configuration. validate gathers the task type ids of rows whose enable flag is false
 * and queries the stored enabled configurations for those ids. If there are none, it runs only the
 * in-batch duplicate check in checkBatchDataCanEnable. Otherwise it walks the batch once and flags
 * rows that match a stored enabled task type or repeat a task type already seen. Both paths fill
 * one localized message template with the task type's name and number.
 */
package kd.scmc.im.validator.workbench;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>传入提交参数的有效性校验器</p>
 *
 */
public class InterfaceCfgEnableValidator extends AbstractValidator {

    /**
     * Adding tasktype and enable makes sure the row data carries the two fields that validate and
     * getTaskTypeId read.
     */
    @Override
    public Set<String> preparePropertys() {

        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("tasktype");
        fieldSet.add("enable");

        return fieldSet;
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] entities = getDataEntities();
        // With no rows there is nothing to check, and the query below is never issued.
        if (entities == null || entities.length == 0) {
            return;
        }

        Set<Object> taskIdSet = getTaskTypeId(entities);

        String entityKey = getEntityKey();
        QFilter qFilter = new QFilter("tasktype", "in", taskIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "tasktype,enable", qFilter.toArray());
        // Each stored row yields its task type id, so a task type with two stored enabled configs
        // appears twice, which contains() tolerates.
        List<Long> taskTypeIdList = query.stream().map((row) -> {
            return row.getLong("tasktype");
        }).collect(Collectors.toList());

        String errorMsgTpl =
            ResManager.loadKDString("任务分类“%1$s(%2$s)”，不能同时存在多条启用的配置，请禁用原有配置后重试。",
                "InterfaceCfgEnableValidator_0", "scmc-im-opplugin");

        // When no stored enabled config matches, only repeats inside the batch can conflict.
        if (taskTypeIdList.isEmpty()) {
            // 校验批量保存单据是否存在相同的任务分类
            checkBatchDataCanEnable(entities, errorMsgTpl);
            return;
        }
        // Holds the task type pks already passed in this loop, so only the second and later rows
        // with a pk are flagged: rows A, B and C all on task type 7 flag B and C, not A.
        Set<Object> needEnableTaskType = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bizData = entity.getDataEntity();
            DynamicObject taskType = bizData.getDynamicObject("tasktype");
            boolean enable = bizData.getBoolean("enable");
            // A row whose task type has a stored enabled config and whose enable flag is false is
            // flagged and never added to the set. Every other row goes through the duplicate
            // check.
            if (taskTypeIdList.contains(taskType.getLong("id")) && !enable) {
                addErrorMessage(entity, String.format(errorMsgTpl, taskType.get("name"), taskType.get("number")));
            } else {
                Object taskTypeId = taskType.getPkValue();
                if (needEnableTaskType.contains(taskTypeId)) {
                    addErrorMessage(entity, String.format(errorMsgTpl, taskType.get("name"), taskType.get("number")));
                } else {
                    needEnableTaskType.add(taskTypeId);
                }
            }
        }

    }

    /**
     * Applies the first-wins duplicate rule to every row regardless of its enable flag: the first
     * row with a task type pk passes and each later one is flagged.
     */
    private void checkBatchDataCanEnable(ExtendedDataEntity[] saveEntities, String errorMsgTpl) {

        Set<Object> needEnableTaskType = new HashSet<>();
        for (ExtendedDataEntity entity : saveEntities) {
            DynamicObject bizData = entity.getDataEntity();
            DynamicObject taskType = bizData.getDynamicObject("tasktype");
            Object taskTypeId = taskType.getPkValue();
            if (needEnableTaskType.contains(taskTypeId)) {
                addErrorMessage(entity, String.format(errorMsgTpl, taskType.get("name"), taskType.get("number")));
            } else {
                needEnableTaskType.add(taskTypeId);
            }
        }

    }

    /**
     * An empty result does not stop validate, which still issues its query with this set.
     */
    private Set<Object> getTaskTypeId(ExtendedDataEntity[] entities) {
        Set<Object> taskIdSet = new HashSet<>(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bizData = entity.getDataEntity();
            DynamicObject taskType = bizData.getDynamicObject("tasktype");
            // true：启用，false：禁用
            boolean enable = bizData.getBoolean("enable");
            // 只有需要启用的配置，才需要校验
            if (!enable) {
                taskIdSet.add(taskType.getPkValue());
            }
        }
        return taskIdSet;
    }

}
