/*
 * Runs save, enable and the inspection operations on query, interface and valuation settings and
 * on inspection bills. Every test loads l/base.json first. Each test compares the ordered messages
 * from JobTest.messages and, for saves, how many bills still succeed.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Query, interface and valuation settings, and the inspection bill's checks. */
class InspectAndSettingJobsTest extends JobTest {

    @Test
    void invQueryConfigSaveChecksPlugInSettingsMappingsAndOutRules() {
        load("l/base.json", "l/querycfg.json");
        OperationResult result = run("im_invquerycfg", "save");
        // Nine messages come from the Q1 and Q3 configs, covering plug-in settings, field
        // mappings, query-versus-out rules and quantity mappings.
        assertEquals(Arrays.asList("Error Q1: 请录入插件全名。", "Error Q1: 请录入关闭回调参数。", "Error Q3: “不更新库存字段标识”在单据中不存在，请检查配置。",
            "Error Q3: “单据编号”字段映射配置错误，无法将库存字段返回单据头。", "Error Q3: 关联返回单据字段【单据编号】映射配置错误，不允许将库存字段返回单据头。",
            "Error Q3: “物料”字段必须设为“查询条件”及“返回单据”。", "Error Q3: 第1行，不允许同时设置为“查询条件”与“优先出库”。", "Error Q3: 请配置“库存组织”字段。",
            "Error Q3: 库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个。"), messages(result));
        // One config still saves.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void interfaceConfigSaveRefusesASecondEnabledConfigAndMissingSourceAndTypeFields() {
        load("l/base.json", "l/interfacecfg.json");
        OperationResult result = run("im_workbench_interfacecfg", "save");
        // Save refuses a second enabled config for a task type, just as enable does, and also
        // checks source and type fields; two configs still save.
        assertEquals(Arrays.asList("Error N1: 任务分类“Receive(T1)”，不能同时存在多条启用的配置，请禁用原有配置后重试。",
            "Error N3: 任务分类为关联生成时，“来源单据编号”必须配置。",
            "Error N3: 多类别基础资料字段“物料明细.货主”，未配置基础资料类型字段“物料明细.货主类型”，请配置后重试。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    void interfaceConfigEnableRefusesASecondEnabledConfigOfATaskType() {
        load("l/base.json");
        // Enabling 61 alone is refused for Receive(T1), and enabling 62 with 63 gives one refusal
        // for Linked(T2).
        assertEquals(Collections.singletonList("Error C1: 任务分类“Receive(T1)”，不能同时存在多条启用的配置，请禁用原有配置后重试。"),
            messages(run("im_workbench_interfacecfg", "enable", 61L)));
        assertEquals(Collections.singletonList("Error C3: 任务分类“Linked(T2)”，不能同时存在多条启用的配置，请禁用原有配置后重试。"),
            messages(run("im_workbench_interfacecfg", "enable", 62L, 63L)));
    }

    @Test
    void valuationQuerySaveNeedsDataRangeAccountAndAnOperationOfTheBill() {
        load("l/base.json", "l/calcost.json");
        OperationResult result = run("im_querycalcost", "save");
        // Three missing inputs on QC1 give three messages, and one query still saves.
        assertEquals(Arrays.asList("Error QC1: 请填写数据范围。", "Error QC1: 成本主账簿为“否”时，账簿类别和成本账簿必须有1项有值。",
            "Error QC1: 请按要求填写“调用服务的操作”。"), messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void inspectionPushesCheckStatusBusinessTypeAndQuantities() {
        load("l/base.json");
        // Each operation key has its own precondition. inspectionrelease needs a pushed, audited
        // bill and a qualified base quantity. waitauditadjustbill needs the not-yet-inbound
        // quantities. customer_return needs an audited material sales return and an unqualified
        // base quantity.
        assertEquals(Arrays.asList("Error I1: 单据必须是下推生成且单据状态已审核才可操作。", "Error I1: 未获取到检验结果，请检查“合格基本数量”。"),
            messages(run("im_invinspectbill", "inspectionrelease", 900L, 901L)));
        assertEquals(Collections.singletonList("Error I3: 未获取到未入库数量，请检查“合格未入库基本数量”和“不合格未入库基本数量”。"),
            messages(run("im_invinspectbill", "waitauditadjustbill", 902L, 904L)));
        assertEquals(Arrays.asList("Error I1: 单据状态已审核且业务类型为物料类销售退货才可操作。", "Error I1: 未获取到检验结果，请检查“不合格基本数量”。"),
            messages(run("im_invinspectbill", "customer_return", 903L, 900L)));
    }

    @Test
    void inspectionSaveNeedsTheReturnApplicationsInspectedBaseQuantity() {
        load("l/base.json", "l/inspectsave.json");
        // The base quantity of IB-1 must equal the inspected base quantity on its return
        // application.
        assertEquals(Collections.singletonList("Error IB-1: IB-1 Bolt （M1）基本数量需与退货申请单 Bolt （M1）基本数量相等。"),
            messages(run("im_invinspectbill", "save")));
    }

    @Test
    void inspectionSubmitJudgesEachBillsLocationsByItsOwnScheme() {
        load("l/base.json");
        // Bills 920 and 921 get different location messages, one for the warehouse and one for the
        // transfer-out warehouse.
        assertEquals(Arrays.asList("Error B2: 第[1]行的仓库已启用仓位管理，请填写仓位。", "Error B1: 第[1]行的调出仓库已启用仓位管理，请填写调出仓位。"),
            messages(run("im_invinspectbill", "submit", 920L, 921L)));
    }
}
