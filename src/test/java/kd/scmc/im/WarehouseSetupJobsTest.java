/*
 * Exercises the warehouse setup import, the keeper-material import, the material-relation and
 * default-warehouse saves, and the delete and un-enable operations of warehouse setups. Import
 * tests run importRows on an entity and read the returned ImportLogger. Its getMessages maps row
 * numbers to their errors and getFailed lists the failing rows, while the saved objects are read
 * straight from Store. Settings written to Store before an import, such as the batch size, the
 * user or the import rows themselves, change what the import sees. Operation tests compare
 * messages and success keys as the other job tests do.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Warehouse setup jobs: the two imports, the material relation, default warehouses, delete and un-enable. */
class WarehouseSetupJobsTest extends JobTest {

    /**
     * Warehouse numbers of all stored setups, in the order Store.all returns them, used to show
     * which import rows were saved.
     */
    private static List<String> warehousesOfSetups() {
        return Store.all("im_warehousesetup").stream().map(s -> s.getDynamicObject("warehouse").getString("number")).collect(Collectors.toList());
    }

    @Test
    void warehouseSetupImportSavesCheckedRowsAndRefusesUnknownWarehouseAndOrgWithoutPermission() {
        load("j/setup.json", "j/import.json");
        ImportLogger logger = importRows("im_warehousesetup");
        // Rows 2 and 3 get messages: an unknown warehouse and an org without permission.
        assertEquals("{2=[编码为“W9”的仓库不存在或已禁用或不是审核状态。], 3=[库存组织无权限或非库存组织。]}", logger.getMessages().toString());
        assertEquals(Arrays.asList("W1", "W2", "W3", "W4", "W5", "W6", "W3", "W3"), warehousesOfSetups());
        // The setup for warehouse 36 is found by a filtered query, then loaded in full to read its
        // entries.
        DynamicObject imported = QueryServiceHelper.query("im_warehousesetup", "id", new QFilter("warehouse", "=", 36L).toArray()).get(0);
        DynamicObject setup = stored("im_warehousesetup", imported.getLong("id"));
        // Enable 1, negative inventory not allowed, material 71 and keeper user 2 are compared as
        // one slash-joined string.
        assertEquals("1/false/71/2", setup.getString("enable") + "/" + setup.getBoolean("isallowallneginv") + "/"
            + setup.getDynamicObjectCollection("materialentity").get(0).getLong("materialnumber") + "/"
            + setup.getDynamicObjectCollection("operatorentity").get(0).getLong("operatoruser"));
        // the last row names its keeper by name
        assertEquals(2L, Store.all("im_warehousesetup").stream().skip(7).findFirst().get().getDynamicObjectCollection("operatorentity").get(0).getLong("operatoruser"));
    }

    @Test
    void warehouseSetupImportFindsMaterialsFirstSeenInALaterBatchOfAKnownOrg() {
        load("j/setup.json", "j/import.json");
        // With a batch size of 1, each row goes in its own batch, and rows 2 and 3 still fail, so
        // materials first seen in a later batch are still found.
        Store.setSetting("$importBatchSize", 1L);
        assertEquals(Arrays.asList(2, 3), Arrays.asList(importRows("im_warehousesetup").getFailed().toArray()));
    }

    @Test
    void warehouseSetupImportRefusesUnknownMaterialAndOperatorOutsideInventoryGroups() {
        load("j/setup.json");
        // The import rows are given inline: one with an unknown material, one with an operator not
        // of the inventory-group kind, and one without an org.
        Store.setSetting("$import", com.alibaba.fastjson.JSON.parseArray("[{\"org\": {\"number\": \"O1\"}, \"warehouse\": {\"number\": \"W6\"},"
            + " \"materialentity\": [{\"materialnumber\": {\"number\": \"M9\"}}]}, {\"org\": {\"number\": \"O1\"}, \"warehouse\":"
            + " {\"number\": \"W6\"}, \"operatorentity\": [{\"operatoruser\": {\"number\": \"U1\"}}]}, {\"warehouse\": {\"number\": \"W6\"}}]"));
        assertEquals("{1=[物料编码“M9”不存在。], 2=[编码为“U1”的业务员不存在或不为库存组类型的业务员。], 3=[库存组织不能为空。]}",
            importRows("im_warehousesetup").getMessages().toString());
    }

    @Test
    void keeperMaterialImportChecksEachControlDimensionAndSavesThePassingRows() {
        load("j/setup.json", "j/matimport.json");
        ImportLogger logger = importRows("im_invoperatormat");
        assertEquals("{3=[库管员不能为空。], 4=[物料“M9”不存在。], 5=[控制维度不能为空。]}", logger.getMessages().toString());
        // Each saved relation is flattened to dimension:operator:material:group:master id for one
        // list comparison.
        List<String> saved = Store.all("im_invoperatormat").stream().map(o -> o.getString("controldimension") + ":" + o.getLong("operator")
            + ":" + o.getLong("material") + ":" + o.getLong("materialgroup") + ":" + o.getLong("materialmasterid")).collect(Collectors.toList());
        assertEquals(Arrays.asList("OPER_MATER:41:11:0:11", "OPERGRP_MATERGRP:0:0:61:0"), saved);
    }

    @Test
    void keeperMaterialImportRefusesGroupsWhereTheUserIsAnInvalidKeeper() {
        load("j/setup.json", "j/matimport.json");
        // The user becomes 2 and the permission row moves to that user; operator 41 is saved again
        // as id 42 and marked invalid.
        Store.setSetting("$user", 2L);
        DynamicObject perm = Store.load("perm_userorg", 5L);
        perm.set("user", Store.load("bos_user", 2L));
        Store.save(perm);
        DynamicObject invalid = Store.load("bd_operator", 41L);
        invalid.set("id", 42L);
        invalid.set("invalid", "1");
        Store.save(invalid);
        Map<Integer, List<String>> messages = importRows("im_invoperatormat").getMessages();
        // Rows 1 and 2 are both refused for lacking permission on keeper group G1.
        assertEquals(Collections.singletonList("没有编码为G1的库管组权限。"), messages.get(1));
        assertEquals(Collections.singletonList("没有编码为G1的库管组权限。"), messages.get(2));
    }

    @Test
    void materialRelationSaveAttachesRowsToTheirSetupAndSyncsDefaultWarehouses() {
        load("j/setup.json", "j/bills.json");
        // No keys are passed; the rows to save come from the loaded fixture.
        OperationResult result = run("im_warehousesetup_matrel", "save");
        assertEquals(Arrays.asList("Error R3: 仓库设置不存在。", "Error R4: 仓库设置下已经存在此物料分类编码。"), messages(result));
        // the saved relations are rows of their setup's material entry; R5 is the first row of setup 101
        List<String> rows = Store.all("im_warehousesetup").stream().flatMap(s -> s.getDynamicObjectCollection("materialentity").stream()
            .map(r -> s.getLong("id") + ":" + r.getInt("seq") + ":" + r.getLong("materialmasterid"))).collect(Collectors.toList());
        assertEquals(Arrays.asList("100:1:11", "100:2:0", "100:3:12", "101:1:13"), rows);
        List<String> defaults = Store.all("im_defaultwarehouse").stream().map(d -> d.getLong("materialnumber") + "/"
            + d.getLong("materialgrpnumber") + ":" + d.getLong("defaultwarehouse") + ":" + d.getLong("defaultlocation")).collect(Collectors.toList());
        // Each default is material/group:warehouse:location, and each expected row has either the
        // material or the group at 0.
        assertEquals(Arrays.asList("71/0:31:0", "0/61:31:0", "72/0:31:0", "73/0:32:0"), defaults);
    }

    @Test
    void defaultWarehouseSaveNeedsMaterialXorGroupAWarehouseInSetupAndItsLocation() {
        load("j/setup.json", "j/defaults.json");
        assertEquals(Arrays.asList("Error D2: 物料、物料分类不可同时存在。", "Error D3: 默认仓库不在仓库设置中。", "Error D4: 默认仓位不在默认仓库下。",
            "Error D5: 默认仓库W3未启用仓位管理，请检查后重新导入。"), messages(run("im_defaultwarehouse", "save")));
    }

    @Test
    void warehouseSetupDeleteRefusesEnabledFinishedAndUsedSetups() {
        load("j/setup.json");
        // Four setups are deleted at once, and one setup can raise several messages.
        OperationResult result = run("im_warehousesetup", "delete", 100L, 102L, 103L, 104L);
        assertEquals(Arrays.asList("Error : 仓库设置“Main“删除失败,该仓库已启用。", "Error : 仓库设置“Fourth“删除失败,该仓库已启用。",
            "Error : 仓库设置“Fourth“删除失败,该仓库已结束初始化。", "Error : 仓库设置“Fifth“删除失败,该仓库已启用。",
            "Error : 仓库设置“Fifth”删除失败，初始库存中已存在该仓库。"), messages(result));
        // Setup 102, which raises no message, is the one checked as gone from the store.
        assertNull(stored("im_warehousesetup", 102));
    }

    @Test
    void warehouseSetupUnenableRefusesSetupsNotEnabledInitialisedWithBalanceOrBills() {
        load("j/setup.json");
        OperationResult result = run("im_warehousesetup", "unenable", 100L, 101L, 102L, 103L, 104L);
        // The first message is an Error and the rest are FatalError; 101 is the only key that
        // succeeds.
        assertEquals(Arrays.asList("Error : 选择记录包含未启用状态，不允许反启用。", "FatalError : 已初始化的仓库不允许反启用。",
            "FatalError : 仓库“Main”反启用失败，存在余额记录。", "FatalError : 仓库“Fifth”反启用失败，存在关联的“采购入库单”。",
            "FatalError : 仓库“Fifth”反启用失败，存在关联的“初始库存单”。"), messages(result));
        assertEquals(Collections.singletonList(101L), result.getSuccessPkIds());
    }
}
