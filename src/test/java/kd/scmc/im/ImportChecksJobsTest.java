/*
 * Feeds imported bills from the k/ data files through the save operation of location transfers,
 * purchase inbound, sales outbound, transfer applications and transfer outbound bills. Each test
 * compares the ordered error messages and what reaches the store. Every test loads k/base.json
 * before its own file and calls run without pks, so the bills come from the file's $bills.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.entity.operate.result.OperationResult;

/** Checks of imported (and API-created) bills, and the location transfer save. */
class ImportChecksJobsTest extends JobTest {

    @Test
    void locationTransferSaveFillsBookDateAndCurrencyAndChecksImportedBills() {
        load("k/base.json", "k/locationtransfer.json");
        OperationResult result = run("im_locationtransfer", "save");
        // Bill LT-1 alone gives four messages, one per failed precision, location or warehouse
        // setup check.
        assertEquals(Arrays.asList("Error LT-1: 移出第1行数量精度超过了计量单位精度。", "Error LT-1: 仓库'Main'不存在'L2'的仓位,请检查后重新导入。",
            "Error LT-1: 移出第1行分录中，移入第1行数量精度超过了计量单位精度。", "Error LT-1: 库存组织“Org 1”不存在已启用的仓库“Sixth”的仓库设置。"), messages(result));
        // Each stored bill becomes billno:hasBookDate:currency:firstRowMasterId, and the bills are
        // joined with commas in store order.
        String saved = Store.all("im_locationtransfer").stream().map(b -> b.getString("billno") + ":" + (b.getDate("bookdate") != null)
            + ":" + b.getLong("settlescurrency") + ":" + b.getDynamicObjectCollection("billentry").get(0).getLong("materialmasterid"))
            .collect(Collectors.joining(","));
        // Only LT-2 and LT-3 are saved and both get a book date. LT-2 gets currency 1 and material
        // master 11, while LT-3 reads 0 for both.
        assertEquals("LT-2:true:1:11,LT-3:true:0:0", saved);
    }

    @Test
    void purchaseInboundImportChecksMaterialSupplierFunctionBusinessTypeAndWarehouseSetup() {
        load("k/base.json", "k/purin.json");
        OperationResult result = run("im_purinbill", "save");
        // PI-1 and PI-3 each fail two checks and PI-6 fails one.
        assertEquals(Arrays.asList("Error PI-1: 导入的单据物料‘M2’已禁用，请检查后重新导入。", "Error PI-1: 编码为“S1”的“供货供应商”没有供货业务职能。",
            "Error PI-3: 导入的单据业务类型‘111Other’不是单据类型‘im_PurInBill_STD_BT_SStd’的关联业务类型，请检查后重新导入。",
            "Error PI-3: 库存组织“Org 1”不存在已启用的仓库“Sixth”的仓库设置。",
            "Error PI-6: 导入的单据行类型‘020Expense’不是业务类型‘110Buy’的关联行类型，请检查后重新导入。"), messages(result));
        // Three bills still save despite the failures above.
        assertEquals(3, result.getSuccessPkIds().size());
    }

    @Test
    void salesOutboundImportChecksCustomerFunctionsAndLocations() {
        load("k/base.json", "k/salout.json");
        // SO-1 fails the invoicing function of the settlement customer; SO-2 fails both a location
        // check and the receiving function of the receiving customer.
        assertEquals(Arrays.asList("Error SO-1: 编码为“C1”的“结算客户”没有发票业务职能。", "Error SO-2: 导入的单据仓库“Main”不存在仓位“L2”,请检查后重新导入。",
            "Error SO-2: 编码为“C1”的“收货客户”没有收货业务职能。"), messages(run("im_saloutbill", "save")));
    }

    @Test
    void transferApplyImportChecksOutAndInWarehousesAgainstTheirOrgs() {
        load("k/base.json", "k/transapply.json");
        // The out and in warehouses are each checked against their own org, so TA-1 gets one
        // message for each side.
        assertEquals(Arrays.asList("Error TA-1: 调出库存组织“Org 1”不存在已启用的仓库“Sixth”的仓库设置。",
            "Error TA-1: 调入库存组织“Org 2”不存在已启用的仓库“Side”的仓库设置。", "Error TA-2: 导入的单据调入仓库“Main”不存在仓位“L2”,请检查后重新导入。"),
            messages(run("im_transapply", "save")));
    }

    @Test
    void transferOutImportChecksOrgsEvenWhenTheFirstBillIsEnteredByHand() {
        load("k/base.json", "k/transout.json");
        OperationResult result = run("im_transoutbill", "save");
        // TO-2, TO-3 and TO-4 each fail a different org rule.
        assertEquals(Arrays.asList("Error TO-2: 组织内调拨的出库组织“O1”必须与入库组织“O2”保持一致。", "Error TO-3: 组织内调拨的出库组织“O1”与入库组织“O1”不能相同。",
            "Error TO-4: 跨组织调拨时入库组织O3输入有误，请输入与出库组织不同且有权限的库存组织。"), messages(result));
        // Only TO-1 and TO-5 reach the store, in that order.
        assertEquals(Arrays.asList("TO-1", "TO-5"), Store.all("im_transoutbill").stream().map(b -> b.getString("billno")).collect(Collectors.toList()));
    }
}
