/*
 * Unaudit plugin for purchase inbound bills. Before the transaction, it first deletes the
 * direct-transport sales outbound bills made from direct-transport purchase bills. A purchase bill
 * whose sales bill fails to delete is dropped, and the whole unaudit aborts if any of those sales
 * bills has downstream bills. It then asks the AP service to un-verify the bills still left.
 * Inside the transaction it zeroes return, join-price and VMI settlement quantities on every
 * entry. At the end it passes the bills and operation key to a base-quantity check.
 * delDirectTransSaleOutBill must run before apAutoVerify because it rewrites the valid entity list
 * that apAutoVerify reads.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.directTran.HandleResult;
import kd.scmc.im.business.helper.directTran.InvDirectTranHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillHelper;
import kd.scmc.im.consts.InvschemeConsts;

public class PurInBillUnAuditOp extends AbstractOperationServicePlugIn {

    protected final static Log logger = LogFactory.getLog(PurInBillUnAuditOp.class);
    /**
     * Used both in the load filter and in the select list, so srcbillid is on hand when mapping
     * each sales bill back to its purchase bill.
     */
    private static final String SALEOUTBILL_SRCBILLID_COLNAME ="billentry.srcbillid";//直运销售出库单源单ID列名
    private static final List<String> SALEOUTBILL_SELECT_COLS=Arrays.asList("id","billno","billstatus",
            "supplytrans","invscheme",SALEOUTBILL_SRCBILLID_COLNAME);//直运销售出库单查询列

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("biztype"); // 业务类型
        e.getFieldKeys().add("org");// 库存组织
        e.getFieldKeys().add("invscheme"); // 库存方案
        e.getFieldKeys().add("supplytrans"); // 是否直运
        e.getFieldKeys().add("returnqty");// 已退货数量
        e.getFieldKeys().add("returnbaseqty"); // 基本已退货数量
        e.getFieldKeys().add("remainreturnqty"); // 剩余可退货数量
        e.getFieldKeys().add("remainreturnbaseqty");// 剩余可退货基本数量
        e.getFieldKeys().add("remainjoinpriceqty");// 待处理数量
        e.getFieldKeys().add("remainjoinpricebaseqty");// 待处理基本数量
        e.getFieldKeys().add("joinpriceqty");// 已处理数量
        e.getFieldKeys().add("joinpricebaseqty");// 已处理基本数量
        e.getFieldKeys().add("verifyqty");// 核销数量
        e.getFieldKeys().add("verifybaseqty");// 核销基本数量
        e.getFieldKeys().add("unverifyqty");// 未核销数量
        e.getFieldKeys().add("unverifybaseqty");// 未核销基本数量
        e.getFieldKeys().add("vmisettleqty");
        e.getFieldKeys().add("vmisettlebaseqty");
        e.getFieldKeys().add("vmiremainsettleqty");
        e.getFieldKeys().add("vmiremainsettlebaseqty");
    }

    /*
     * 反审核时将物料分录的退货、关联处理及VMI结算相关数量清零
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // Remaining quantities are zeroed along with the used ones, not reset to the entry
                // quantity.
                entry.set("returnqty", BigDecimal.ZERO);
                entry.set("returnbaseqty", BigDecimal.ZERO);
                entry.set("remainreturnqty", BigDecimal.ZERO);
                entry.set("remainreturnbaseqty", BigDecimal.ZERO);
                entry.set("remainjoinpriceqty", BigDecimal.ZERO);
                entry.set("remainjoinpricebaseqty", BigDecimal.ZERO);
                entry.set("joinpriceqty", BigDecimal.ZERO);
                entry.set("joinpricebaseqty", BigDecimal.ZERO);
                entry.set("vmisettleqty", BigDecimal.ZERO);
                entry.set("vmisettlebaseqty", BigDecimal.ZERO);
                entry.set("vmiremainsettleqty", BigDecimal.ZERO);
                entry.set("vmiremainsettlebaseqty", BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 删除直运销售出库单
        delDirectTransSaleOutBill(e);

        // delDirectTransSaleOutBill sets cancel when no bill is left to unaudit; returning here
        // skips the AP call.
        if (e.isCancel()) { // 如果本次操作全部未通过
            return;
        }

        // 调用AP反核销：只对删除直运销售出库单后仍继续反审核的单据
        DynamicObject[] bills = e.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
        // Only bills that survived the direct-transport deletion step reach AP.
        apAutoVerify(bills);

    }

    /**
     * 调用AP，反核销.
     * 
     * @param bills
     */
    private void apAutoVerify(DynamicObject[] bills) {
        logger.info("PurInBillUnAuditOp:判断是否启用AP应用，是否调用反核销接口");
        // When the AP application is absent, no un-verify call is made.
        if (!MetaDataHelper.isBizAppExistAp()) {
            return;
        }
        // PurInBill 单据id数组.
        Object[] billpks = new Object[bills.length]; // 采购入库单id数组
        // The id array keeps the input length, so a logistics service bill leaves a null slot:
        // bills [A, logistics L, B] give [idA, null, idB], and all three slots are sent to AP.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // 如果是物流服务单，则不封装id参数.
            boolean isLogisticsBill = LogisticsBillHelper.isLogisticsBill(bill);
            if (!isLogisticsBill) {
                billpks[i] = bill.getPkValue(); // 采购入库单id
            }
        }
        // 调用AP接口，反核销.
        DispatchServiceHelper.invokeBizService("fi", "ap", "apautoverify", "unAutoVerify",
                new Object[] {billpks, Boolean.TRUE});
        logger.info(String.format("PurInBillUnAuditOp:调用AP，%s unAutoVerify接口完毕", Arrays.toString(billpks)));
    }

    /**
     * 删除直运采购入库单对应的直运销售出库单.
     * 
     * @param e
     */
    private void delDirectTransSaleOutBill(BeforeOperationArgs e) {
        //可继续执行反审核的单据
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        //按ID保存直运采购入库单
        Map<Long, ExtendedDataEntity> directTranPurInMaps = new HashMap<>();
        //直运销售出库单如果删除失败，则于提示信息中提示
        List<String> errSaleOutBillNos = new ArrayList<>();

        // Direct-transport bills are held back by id until their sales bills are dealt with; the
        // others go straight to the pass list.
        for (ExtendedDataEntity entity : e.getValidExtDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            if (InvDirectTranHelper.isSupplyTrans(bill)) {
                // If two entities share an id, only the last one is kept.
                directTranPurInMaps.put((Long) bill.getPkValue(), entity);
            } else {//非直运采购入库单正常执行
                passDataEntitys.add(entity);
            }
        }
        //存在直运采购入库单时才查询对应的直运销售出库单
        if (!directTranPurInMaps.isEmpty()) {
            
            // Loads only sales outbound bills with the direct-transport sale-out scheme whose
            // entry srcbillid is one of the held direct-transport purchase bill ids.
            DynamicObject[] salOutBills = BusinessDataServiceHelper.load("im_saloutbill", String.join(",", SALEOUTBILL_SELECT_COLS), 
                    new QFilter("invscheme", "=", InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT)
                    .and(new QFilter(SALEOUTBILL_SRCBILLID_COLNAME,"in",directTranPurInMaps.keySet())).toArray());
            //如果有查出清单.则继续执行有下游操作
            if (!(salOutBills==null || salOutBills.length==0)) {//长度有效
                //判断其是否有下游
                Set<Long> directTranSaleoutIds = new HashSet<>(salOutBills.length);
                // If any of these sales bills has a downstream target, the whole unaudit aborts
                // with KDBizException before anything is deleted.
                for (DynamicObject salOutBill : salOutBills) {
                    directTranSaleoutIds.add((Long)salOutBill.getPkValue());
                }
                //查找其目标单，存在目标单不允许反审核
                Map<String, HashSet<Long>>  targetBills = BFTrackerServiceHelper.findTargetBills("im_saloutbill",directTranSaleoutIds.stream().toArray(Long[]::new));
                //存在下游，抛异常终止反审核采购入库单
                if(!targetBills.isEmpty()) {
                    //提示：直运采购入库单对应的直运销售出库单存在下游单据,不允许反审核。
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "直运采购入库单对应的直运销售出库单存在下游单据,不允许反审核。",
                            "PurInBillUnAuditOp_2", "scmc-im-opplugin", new Object[0])));
                }
                
            
                // Collects each failed deletion's message for one log line.
                StringBuilder resultMsgBuilder=new StringBuilder();
                //删除直运销售出库单，删除失败的对应直运采购入库单不再执行
                for (DynamicObject salOutBill : salOutBills) {
                    //源单id
                    Long srcBillId = salOutBill.getDynamicObjectCollection("billentry").get(0).getLong("srcbillid");
                    
                    // The source id is taken from the first entry only, so one sales bill maps
                    // back to a single purchase bill.
                    HandleResult result=InvDirectTranHelper.deleteSaleOutBill(salOutBill);
                    if(!result.isSuccess()) {    
                        //删除失败时，去掉对应的直运采购入库单
                        directTranPurInMaps.remove(srcBillId);
                        errSaleOutBillNos.add(salOutBill.getString("billno"));
                        resultMsgBuilder.append("PurInBillUnAuditOp.delDirectTransSaleOutBill:").append(result.getMsg());
                    }
                }
            if(resultMsgBuilder.length()>0) {
                logger.info(resultMsgBuilder.toString());
            }
            }
        }
        //对应直运销售出库单删除成功的直运采购入库单，加入到执行清单
        if (!directTranPurInMaps.isEmpty()) {
            // Together with the clear that follows, this replaces the valid entity set with
            // non-direct bills plus direct bills whose sales bills were deleted or had none found.
            passDataEntitys.addAll(directTranPurInMaps.values());
        }
        // 无论是否有符合条件的直运销售出库单，直接先清
        e.getValidExtDataEntities().clear();
        // errMsg stays empty when nothing failed, for example when no sales bill was found.
        String errMsg;
        if (errSaleOutBillNos.isEmpty()) {
            errMsg="";
        }else {
            //直运采购入库单对应的直运销售出库单“%s”反审核/删除失败。
            errMsg=String.format(ResManager.loadKDString(
                    "直运采购入库单对应的直运销售出库单“%s”反审核/删除失败。", "PurInBillUnAuditOp_3",
                    "scmc-im-opplugin", new Object[0]),
                    errSaleOutBillNos.toString());
        }
        //执行清单为空时，本次不执行反审核操作
        if (passDataEntitys.isEmpty()) {
            //终止本次操作
            e.setCancel(true);
            // An existing cancel message is kept, with the failure list added on a new line. This
            // branch is reached when every bill was dropped or none was valid to begin with.
            e.setCancelMessage((Objects.isNull(e.getCancelMessage())?"":e.getCancelMessage()+"\n")+errMsg);
            
        }else {
            //执行反审核操作清单
            e.getValidExtDataEntities().addAll(passDataEntitys);
            // Logged even when errMsg is empty.
            logger.info("PurInBillUnAuditOp.delDirectTransSaleOutBill:"+errMsg);
        }
    }

    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("PurInBillUnAuditOp", "endOperationTransaction");) {
            super.endOperationTransaction(e);
            DynamicObject[] bills = e.getDataEntities();
            // Runs after the transaction's work, passing the operation key along with the bills.
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
        }
    }

}
