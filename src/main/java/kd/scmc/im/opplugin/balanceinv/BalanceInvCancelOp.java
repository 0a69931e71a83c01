/*
 * Cancels rows of balance-inventory advice bills and regenerates new advice bills for them.
 * beginOperationTransaction reloads the bills and picks their open rows, either every open row or
 * only those listed in the "cancelentryids" option. Purchase-focus rows and all other rows are
 * pushed as separate batches to new im_balanceinv_advice bills, which are adjusted and saved
 * together. Only after that save succeeds are reservations released, source quantities written
 * back and the pushed rows flagged cancelled and closed. Both org caches live for one plugin
 * instance and are shared across every new bill it adjusts.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.opplugin.balanceinv.validator.BalanceInvCancelValidator;
import kd.scmc.im.utils.GetAdviceType;
import kd.scmc.im.utils.InvAdviceReserveRelease;

/**
 * 平衡库存取消
 */
public class BalanceInvCancelOp extends AbstractOperationServicePlugIn {

    /**
     * Filled and reused by BalanceInvExecuteHelper.handlePurAdvice across every entry of every
     * pushed bill, so each purchase org is resolved at most once per plugin instance.
     */
    private Map<Long, Long> purOrg2AccountOrgCache = new HashMap<>();
    private Map<Long, Long> purOrg2InvOrgCache = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new BalanceInvCancelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Works on reloaded copies rather than the operation's entities; these copies are the ones
        // flagged and saved at the end.
        DynamicObject[] invAdviceBills = queryData(e.getDataEntities());

        // The option holds a JSON array of entry IDs as strings; when it is blank, selectEntryIds
        // stays null and every open row of every bill is cancelled.
        String cancelEntryIdStr = getOption().getVariableValue("cancelentryids", "");
        Set<String> selectEntryIds = null;
        if (StringUtils.isNotBlank(cancelEntryIdStr)) {
            selectEntryIds = SerializationUtils.fromJsonString(cancelEntryIdStr, Set.class);
        }
        // 取消后保存到数据库对象
        List<DynamicObject> saveToDataBase = new ArrayList<>();
        Set<Object> purFocusEntityId = GetAdviceType.getCenterPurEntryIds(selectEntryIds, invAdviceBills);
        // Filled as a side effect of getBotpSelectedRow and read later by updateSourceBillFields
        // to know which rows to flag.
        Set<Long> pushEntryId = new HashSet<>(16);

        // 取消后的生成的采购关注建议或外部采购建议
        Map<String, List<ListSelectedRow>> selectedRow = getBotpSelectedRow(purFocusEntityId, invAdviceBills, pushEntryId, selectEntryIds);

        for (Map.Entry<String, List<ListSelectedRow>> entry : selectedRow.entrySet()) {
            String adviceType = entry.getKey();
            List<ListSelectedRow> value = entry.getValue();
            // Skips an empty batch, so no push runs for an advice type that has no rows.
            if(!value.isEmpty()){
                List<DynamicObject> targetBills = doPush(value);
                handleFieldValue(adviceType, targetBills);
                saveToDataBase.addAll(targetBills);
            }
        }


        OperateOption option = OperateOption.create();
        // A fresh option is used, so only these two variables, both set to "false", apply to this
        // save and the operation's own options are not passed on.
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("mutex_writeback", "false");
        // All new bills from both batches are saved in one call, so either batch failing leaves
        // nothing saved and the exception below aborts the transaction.
        OperationResult opResult =
                SaveServiceHelper.saveOperate("im_balanceinv_advice", saveToDataBase.toArray(new DynamicObject[saveToDataBase.size()]), option);
        if(opResult.isSuccess()){

            boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
            if(needReserve){

                // Releases reservations for every loaded bill as a whole list, not only for the
                // selected rows.
                InvAdviceReserveRelease.releaseReservation(Arrays.stream(invAdviceBills).collect(Collectors.toList()));
            }
            InvAdviceReserveRelease.writeBackSourceBillQty(invAdviceBills);

            // 更新源单行的取消标记，关闭标记
            updateSourceBillFields(invAdviceBills, pushEntryId);
        } else {
            // Throwing here inside the transaction stops the release, write-back and flag updates
            // from running.
            throw new KDBizException(opResult.getMessage());
        }
    }

    /**
     * 加载平衡库存对象
     */
    private DynamicObject[] queryData(DynamicObject[] dynamicObjects){
        Object[] ids = new Object[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            ids[i] =dynamicObjects[i].getPkValue();
        }

        // Loads full bills through the im_balanceinv_advice metadata so that the entry fields read
        // later (isclosed, iscancel, entry IDs) are present.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));
    }

    /**
     * 下推
     */
    private List<DynamicObject> doPush(List<ListSelectedRow> selectedRow) {
        PushArgs pushArgs = new PushArgs();
        // Pushes rows from im_balanceinv_advice to the same entity with a fixed conversion rule,
        // so the new advice bills are copies shaped by that rule.
        pushArgs.setRuleId("1681247403891635200");
        pushArgs.setSourceEntityNumber("im_balanceinv_advice");
        pushArgs.setTargetEntityNumber("im_balanceinv_advice");
        pushArgs.setHasRight(false);
        pushArgs.setAppId("im");
        pushArgs.setSelectedRows(selectedRow);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        if (!pushResult.isSuccess()) {

            String errMessage = pushResult.getMessage();
            // A failed push aborts the whole cancel with the conversion message embedded in the
            // localized text.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("下推失败：%s。", "BalanceInvCancelOp_0", "scmc-im-opplugin", new Object[0]), errMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
        // Referenced data is filled while loading the targets, which handleFieldValue needs when
        // it reads the org object's id.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs;
    }

    /**
     * <li>取消后自动生成外部采购建议和采购关注建议</li>
     * @param purFocusEntryIds     采购关注分录行ID
     * @param invAdviceBills       平衡库存对象
     * @param pushEntryId          平衡库存下推行ID
     * @param selectEntryIds       选中的分录行ID
     * @return 结果集
     */
    private Map<String, List<ListSelectedRow>> getBotpSelectedRow(Set<Object> purFocusEntryIds, DynamicObject[] invAdviceBills, Set<Long> pushEntryId, Set<String> selectEntryIds) {
        List<ListSelectedRow> purOutRows = new ArrayList<>();
        List<ListSelectedRow> purFocusRows = new ArrayList<>();

        for (DynamicObject invAdviceBill : invAdviceBills) {

            Object sourceBillId = invAdviceBill.getPkValue();

            DynamicObjectCollection entryBills = invAdviceBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryBill : entryBills) {

                Object entryBillId = entryBill.getPkValue();

                // Selected IDs are strings, so the entry key is compared through toString; a null
                // selection lets every row through.
                if (selectEntryIds != null && !selectEntryIds.contains(entryBillId.toString())) {
                    continue;
                }

                String isClosed = entryBill.getString("isclosed");
                String isCencel = entryBill.getString("iscancel");
                // 行已关闭或已取消的不进行操作
                if (!"B".equals(isCencel) && !"B".equals(isClosed)) {
                    ListSelectedRow currentRow = new ListSelectedRow();
                    currentRow.setPrimaryKeyValue(sourceBillId);
                    currentRow.setEntryEntityKey("entryentity");
                    currentRow.setEntryPrimaryKeyValue(entryBillId);
                    // 将要更新源单中下推生成库存平衡建议的行记录ID，用于源单取消和关闭的标识
                    pushEntryId.add((Long) entryBillId);
                    // 采购关注的行归入采购关注建议，其余归入外部采购建议
                    if (purFocusEntryIds.contains(entryBillId)) {
                        purFocusRows.add(currentRow);
                    } else {
                        purOutRows.add(currentRow);
                    }
                }
            }
        }
        // Both keys are always present, even with empty lists; the caller skips empty ones. "A"
        // carries the non-focus rows and "F" the purchase-focus rows, and each key becomes the
        // advicetype of the bills pushed from it.
        Map<String, List<ListSelectedRow>> result = new HashMap<>(2);
        result.put("A", purOutRows);
        result.put("F", purFocusRows);
        return result;
    }

    /**
     * 特殊字段处理，
     * @param adviceType       建议类型
     * @param adviceBills      平衡库存对象
     */
    private void handleFieldValue(String adviceType, List<DynamicObject> adviceBills) {
        for (DynamicObject bill : adviceBills) {
            bill.set("advicetype", adviceType);
            // Clears the supply org on every new bill; purchase orgs are then set per entry by
            // handlePurAdvice.
            bill.set("supplyorg", 0);
            // 所属核算的组织
            Long balanceOrgId = bill.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                BalanceInvExecuteHelper.handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache, purOrg2InvOrgCache);
            }
        }
    }

    /**
     * 更新取消原单中的取消标记，关闭标记
     * @param invAdviceBill        平衡库存对象
     * @param pushEntryId          平衡库存下推的平衡单的行记录ID
     */
    private void updateSourceBillFields(DynamicObject[] invAdviceBill, Set<Long> pushEntryId) {
        // 取消人
        long currentUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject adviceBill : invAdviceBill) {
            boolean needUpdateHead = true;
            for (DynamicObject entry : adviceBill.getDynamicObjectCollection("entryentity")) {
                // 已生成平衡建议的源单行的取消、关闭标记为已执行变为“B-是”
                if (pushEntryId.contains(entry.getLong("id"))) {
                    entry.set("iscancel", "B");
                    entry.set("isclosed", "B");
                }
                // 只有当取消标记全为“是”的时候才需要更新表头对应的单据状态，取消人，取消日期
                if ("A".equals(entry.getString("iscancel"))) {
                    needUpdateHead = false;
                }
            }
            if (needUpdateHead) {
                adviceBill.set("repealuser", currentUserId);
                adviceBill.set("repealtime", new Date());
                // 更新单据状态
                adviceBill.set("billstatus", "D");
            }
        }
        // Saves the reloaded bills, persisting both the row flags and any header changes in one
        // call.
        SaveServiceHelper.save(invAdviceBill);
    }


}
