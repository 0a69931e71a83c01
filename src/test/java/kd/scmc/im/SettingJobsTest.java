/*
 * Covers the save, submit, release and rebuild checks of operator mappings, count schemes,
 * inventory rebuild, warehouse setup and inspection bills. Each test reloads its a/ data file and
 * compares messages, successful pks and stored fields.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Jobs of the settings, schemes and inspection. */
class SettingJobsTest extends JobTest {

    @Test
    void invOperatorMatSaveClearsFieldsOfOtherDimensions() {
        load("a/invoperatormat.json");
        OperationResult result = run("im_invoperatormat", "save");
        // The successful pks are read by position: the first is the material bill, the second the
        // group bill. Each is cast to Long.
        DynamicObject byMaterial = stored("im_invoperatormat", (Long) result.getSuccessPkIds().get(0));
        // Saving by material clears dept and material group, and keeps operator 41 and material
        // master 12.
        assertNull(byMaterial.get("dept"));
        assertNull(byMaterial.get("materialgroup"));
        assertEquals(41L, byMaterial.getLong("operator"));
        assertEquals(12L, byMaterial.getLong("materialmasterid"));
        DynamicObject byGroup = stored("im_invoperatormat", (Long) result.getSuccessPkIds().get(1));
        // Saving by group clears material and material master and keeps material group 61.
        assertNull(byGroup.get("material"));
        assertNull(byGroup.get("materialmasterid"));
        assertEquals(61L, byGroup.getLong("materialgroup"));
    }

    @Test
    void countSchemeSubmitReportsBlankSplitRules() {
        load("a/count.json");
        OperationResult result = run("im_invcountscheme", "submit", 100L);
        String message = "Warning CS-1: 盘点方案分单规则存在空行，请检查。";
        // Blank split rules only give a warning, twice for the one bill, and the scheme still
        // moves to B.
        assertEquals(Arrays.asList(message, message), messages(result));
        assertEquals("B", stored("im_invcountscheme", 100).getString("billstatus"));
    }

    @Test
    void countSchemeReleaseRefusesAMissingChecker() {
        load("a/count.json");
        OperationResult result = run("im_invcountscheme", "release", 100L, 200L);
        // Bill 200 has no checker, so only bill 100 is released.
        assertEquals(Collections.singletonList("Error CS-2: 请填写盘点人。"), messages(result));
        assertEquals(Collections.singletonList(100L), result.getSuccessPkIds());
    }

    @Test
    void rebuildInvAccNeedsAnOrg() {
        load("a/count.json");
        OperationResult result = run("im_rebuildinvacc", "rebuild", 300L, 310L);
        // Bill 310 has no org, so only bill 300 is rebuilt.
        assertEquals(Collections.singletonList("Error RB-2: 库存组织不能为空。"), messages(result));
        assertEquals(Collections.singletonList(300L), result.getSuccessPkIds());
    }

    @Test
    void warehouseSetupSaveFailsDuplicateRows() {
        load("a/warehousesetup.json");
        OperationResult result = run("im_warehousesetup", "save", 100L, 200L, 300L);
        // Duplicates are reported with the row numbers in brackets, one message per duplicated
        // field; only bill 300 saves.
        assertEquals(Arrays.asList("Error WS-1: 第[1, 3]行业务员设置重复。", "Error WS-1: 第[1, 2]行物料编码重复。",
            "Error WS-1: 第[1, 3]行物料分类编码重复。", "Error WS-2: 物料编码、物料分类编码不可同时为空。"), messages(result));
        assertEquals(Collections.singletonList(300L), result.getSuccessPkIds());
    }

    @Test
    void inspectBillChecksInventoryTypesAndInspectedQuantities() {
        load("a/invinspectbill.json");
        String types = "Error IN-1: 物料明细第1行：“出库库存类型”和“入库库存类型”需一致。";
        // Save checks only that the inventory types match.
        assertEquals(Collections.singletonList(types), messages(run("im_invinspectbill", "save", 100L, 200L)));
        OperationResult submit = run("im_invinspectbill", "submit", 100L, 200L);
        // Submit adds the quantity check, and bill 200 passes both.
        assertEquals(Arrays.asList(types, "Error IN-1: 物料明细第2行：合格基本数量+不合格基本数量不能大于基本数量。"), messages(submit));
        assertEquals(Collections.singletonList(200L), submit.getSuccessPkIds());
    }
}
