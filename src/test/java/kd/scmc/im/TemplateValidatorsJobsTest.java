/*
 * Runs submit and unaudit operations on material requisition, purchase-in and sales-out bills over
 * loaded data files. It checks the validator messages and which primary keys succeed. Each test
 * loads its fixture through the JobTest helpers, runs an operation on one or more bill keys and
 * compares messages(result) in order. Where several keys run together, getSuccessPkIds shows that
 * the other bills still complete when one bill is refused. A setting written to Store in the
 * middle of a test changes the outcome of a later run in that same test.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.entity.operate.result.OperationResult;

/** The template validators that the validator plug-ins add, and the general validators of the apply bills. */
class TemplateValidatorsJobsTest extends JobTest {

    /**
     * Reloads the apply-bill fixture before each submit run, so each caller submits against the
     * fixture's bills.
     */
    private static OperationResult submitRequests(Object... pks) {
        load("b/applybills.json");
        return run("im_materialreqbill", "submit", pks);
    }

    @Test
    void unit2ndMustInputNeedsAuxQuantityForAuxUnitMaterials() {
        // The expected text must match the validator's message exactly, including the full-width
        // quotes around the material.
        assertEquals(Collections.singletonList("Error MR-2: 物料明细第2行的物料“Gear”已启用辅助单位，辅助单位和辅助数量不允许为空。"),
            messages(submitRequests(110L)));
    }

    @Test
    void unit2ndInputRefusesAuxQuantityWithoutAuxUnit() {
        assertEquals(Collections.singletonList("Error MR-2B: 第2行物料未启用辅助单位，辅助单位和辅助数量不允许有值。"),
            messages(submitRequests(115L)));
    }

    @Test
    void configuredCodeMustInputAndMatchTheMaterial() {
        assertEquals(Arrays.asList("Error MR-3: 第1行物料明细的物料配置属性为配置件，配置号不允许为空。",
            "Error MR-3: 第2行物料明细的配置号“CC1”与单据物料“M2”不匹配，请检查。"), messages(submitRequests(120L)));
    }

    @Test
    void operatorSubmitNeedsAKeeperUnderGroupIsolation() {
        // Three bills go through one submit, and only 150 fails the keeper check, so 160 and 170
        // still appear among the success keys.
        OperationResult result = submitRequests(150L, 160L, 170L);
        assertEquals(Collections.singletonList("Error MR-6: 当前库存组织已启用业务组数据隔离，请选择库管员后再进行提交。"), messages(result));
        assertEquals(Arrays.asList(160L, 170L), result.getSuccessPkIds());
    }

    @Test
    void startDateNeedsAStartedInitialisedWarehouseByTheBusinessDate() {
        // One bill yields three separate warehouse messages, so the check reports each failing
        // warehouse rather than stopping at the first.
        assertEquals(Arrays.asList("Error MR-4: 库存组织“Org 1”不存在已启用的仓库“Second”的仓库设置。",
            "Error MR-4: 库存组织“Org 1”的仓库“Third”未结束初始化。",
            "Error MR-4: 业务日期2025-12-31早于库存组织“Org 1”仓库“Main”的启用日期2026-01-01。"), messages(submitRequests(130L)));
    }

    @Test
    void serviceAttributeOfTheLineTypeMustBeTheMaterials() {
        assertEquals(Arrays.asList("Error MR-5: 第1行物料“M4”的业务属性与行类型“Service”的业务属性不相等，请检查。",
            "Error MR-5: 第2行物料“M1”的业务属性与行类型“Stock”的业务属性不相等，请检查。"), messages(submitRequests(140L)));
    }

    @Test
    void ecVerifyUnfinishedTransactionBlocksTheUnaudit() {
        load("b/verify.json");
        // Shared tail of the message; the prefix with the bill number differs between the
        // purchase-in and sales-out bills.
        String blocked = ": 存在未完成的核销分布式事务，不能反审核，请在“分布式管理>分布式事务>事务查询”菜单查看相关信息。";
        OperationResult purIn = run("im_purinbill", "unaudit", 300L, 310L);
        assertEquals(Collections.singletonList("Error PI-1" + blocked), messages(purIn));
        assertEquals(Collections.singletonList(310L), purIn.getSuccessPkIds());
        assertEquals(Collections.singletonList("Error SO-1" + blocked), messages(run("im_saloutbill", "unaudit", 400L, 410L)));

        // With the switch off, bill 300, refused above, unaudits, so the unfinished-transaction
        // check hangs on this setting.
        Store.setSetting("$ecServiceSwitch", false);
        assertEquals(Collections.singletonList(300L), run("im_purinbill", "unaudit", 300L).getSuccessPkIds());
    }

    @Test
    void warehouseOperatorKeepsKeepersToTheirWarehouses() {
        load("c/datactrl.json");
        OperationResult result = run("im_materialreqbill", "submit", 100L, 110L, 120L);
        assertEquals(Arrays.asList("Error MR-2: 物料明细第1行的仓库“Second”不在库管员“Wang”的管理范围内，请检查“仓库设置”。",
            "Error MR-2: 物料明细第1行的仓库“Second”已隔离，当前库管员不能使用。",
            "Warning MR-3: 物料明细第1行的仓库“Main”不在库管员“Li”的管理范围内，请检查“仓库设置”。"), messages(result));
        // Two of the three bills succeed, and the errors and the warning of the run arrive
        // together in one ordered message list.
        assertEquals(Arrays.asList(100L, 120L), result.getSuccessPkIds());
    }

    @Test
    void warehouseMaterialKeepsMaterialsToTheirWarehousesAndKeepers() {
        load("c/datactrl.json");
        OperationResult result = run("im_materialreqbill", "submit", 130L, 140L, 150L);
        // Messages of several bills and rows of one run come back as one list, so the expected
        // order also pins the order in which they are reported.
        assertEquals(Arrays.asList("Error MR-4: 物料明细第1行，物料：M2（Nut）未在对应仓库中定义，请检查“仓库设置”。",
            "Error MR-4: 领料申请单第1行，物料：M2（Nut）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。",
            "Error MR-5: 领料申请单第1行，物料：M6（Pin）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。",
            "Error MR-6: 物料明细第2行，物料：M2（Nut）未在对应仓库中定义，请检查“仓库设置”。"), messages(result));
    }
}
