/*
 * Keeps a warehouse-setup material row linked to its warehouse setup record during save, then
 * pushes default warehouse data through WarehouseSetupHelper after the transaction. Before the
 * transaction each row is routed by whether it already has a linked setup. A new row takes the
 * next seq after the setup's highest material entry. An existing row reuses the seq of the setup
 * entry whose id equals its own. Both paths write seqfield and materialmasterid onto the row
 * itself and link a freshly loaded setup. After the transaction, the setup for each row's org and
 * warehouse is reloaded and synced.
 */
package kd.scmc.im.opplugin.setup;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.WarehouseSetupHelper;
import kd.scmc.im.validator.setup.WarehouseSetupMaterialRelValidator;

/**
 * @Description 仓库主页顺利维护物料字段数据使用
 */
public class WarehouseSetupMaterialRelSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Loads the fields read later by doAddNew, the builder methods and the after-transaction
        // sync, which would otherwise be absent from the data entities.
        keys.add("org");
        keys.add("warehouse");
        keys.add("materialnumber");
        keys.add("materialgrpnumber");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WarehouseSetupMaterialRelValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dataEntity : entities) {
            DynamicObject setUp = dataEntity.getDynamicObject("warehousesetup");
            // A missing setup link marks the row as new; a present link is treated as an edit of
            // an existing entry.
            if (setUp == null) {
                doAddNew(dataEntity);
            } else {
                doEdit(dataEntity);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 同步物料基础资料的 默认仓库主页字段到仓库主页
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dataEntity : entities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject warehouse = dataEntity.getDynamicObject("warehouse");

            if (org != null && warehouse != null) {
                // The org and warehouse pair selects the setup record, using the same filter
                // doAddNew uses to find the row's setup.
                QFilter qFilter = new QFilter("org", "=", org.getPkValue()).and("warehouse", "=", warehouse.getPkValue());
                DynamicObject warehouseSetup = BusinessDataServiceHelper.loadSingle(
                        "im_warehousesetup", qFilter.toArray());


                // The entry map is built for this single setup's primary key, and the setup is
                // passed to the sync as a one-element array.
                Map<Long, Map<String, Long>> materialEntryMap = WarehouseSetupHelper.loadMaterialEntryMap(Stream.of(warehouseSetup)
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList()));

                WarehouseSetupHelper.syncDefaultWarehouse(new DynamicObject[]{warehouseSetup}, materialEntryMap, true);
            }
        }
    }

    /**
     * 修改仓库主页
     *
     * @param dataEntity 实体数据包
     */
    private void doEdit(DynamicObject dataEntity) {
        // The row's own primary key identifies its entry inside the setup's materialentity
        // collection.
        Object pkValue = dataEntity.getPkValue();
        DynamicObject linkedSetUp = dataEntity.getDynamicObject("warehousesetup");
        if (linkedSetUp != null) {
            // Reloads the full setup by id instead of using the linked reference, so its entry
            // collection and seqs come from stored data.
            DynamicObject setUp = BusinessDataServiceHelper.loadSingle(linkedSetUp.getPkValue(), "im_warehousesetup");
            DynamicObjectCollection materialEntryEntity = setUp.getDynamicObjectCollection("materialentity");
            for (DynamicObject entry : materialEntryEntity) {
                Object id = entry.getPkValue();
                // On a match the row takes that entry's seq (for example, entry seq 3 sets
                // seqfield to 3) and the reloaded setup replaces the link. With no match the row
                // is left unchanged.
                if (pkValue.equals(id)) {
                    buildMaterialEntryObj(dataEntity, entry.getInt("seq"));
                    dataEntity.set("warehousesetup", setUp);
                    return;
                }
            }
        }
    }

    /**
     * 新增仓库主页
     *
     * @param dataEntity 实体数据包
     */
    private void doAddNew(DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject warehouse = dataEntity.getDynamicObject("warehouse");
        // Without both org and warehouse nothing is queried and the row stays without a setup.
        if (org != null && warehouse != null) {
            QFilter qFilter = new QFilter("org", "=", org.getPkValue()).and("warehouse", "=", warehouse.getPkValue());

            // Reads only one row: the highest material entry seq for this org and warehouse. The
            // new row takes that seq plus one, so a last seq of 7 gives 8, and the first row of a
            // setup without rows gets 1. If no setup exists for the pair, the row stays without a setup.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    "im_warehousesetup",
                    "id, materialentity.seq",
                    qFilter.toArray(),
                    "materialentity.seq desc", 1)) {
                if (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Integer seq = next.getInteger("materialentity.seq");
                    addNewMaterialEntry(seq == null ? 1 : seq + 1, dataEntity);
                    // The id in the same result row names the setup whose highest seq was just
                    // used, so the link and the seq come from one record.
                    Long pkValue = next.getLong("id");
                    DynamicObject setUp = BusinessDataServiceHelper.loadSingle(pkValue, "im_warehousesetup");
                    dataEntity.set("warehousesetup", setUp);
                }
            }
        }
    }

    /**
     * 新增明细
     *
     * @param seq        序号
     * @param dataEntity 来源实体单据
     */
    private void addNewMaterialEntry(Integer seq, DynamicObject dataEntity) {
        // Goes through the two-argument builder, so the seq lands in seqfield on the row itself
        // rather than in a separate entry object.
        buildMaterialEntryObj(dataEntity, seq);
    }

    /**
     * Fills a separate entry object from the row and returns that entry. It sets the master id
     * when a material is present, then seq, material group and material.
     */
    private DynamicObject buildMaterialEntryObj(DynamicObject newMaterialEntry, DynamicObject dataEntity, int seq) {
        DynamicObject materialInfo = dataEntity.getDynamicObject("materialnumber");
        if (materialInfo != null) {
            newMaterialEntry.set("materialmasterid", materialInfo.get("masterid"));
        }
        newMaterialEntry.set("seq", seq);
        newMaterialEntry.set("materialgrpnumber", dataEntity.getDynamicObject("materialgrpnumber"));
        newMaterialEntry.set("materialnumber", dataEntity.getDynamicObject("materialnumber"));
        return newMaterialEntry;
    }

    /**
     * Writes onto the row itself and returns it. When no material is set, the existing
     * materialmasterid is kept rather than cleared.
     */
    private DynamicObject buildMaterialEntryObj(DynamicObject dataEntity, int seq) {
        DynamicObject materialInfo = dataEntity.getDynamicObject("materialnumber");
        if (materialInfo != null) {
            dataEntity.set("materialmasterid", materialInfo.get("masterid"));
        }
        dataEntity.set("seqfield", seq);
        return dataEntity;
    }
}
