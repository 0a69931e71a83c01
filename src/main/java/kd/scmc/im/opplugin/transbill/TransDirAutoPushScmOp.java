/*
 * Within the operation's transaction, each bill's entry rows whose keeper is a collaborating
 * supplier are pushed through BOTP into pur_moduledelivery bills. Each converted bill then gets a
 * contact person, the supplier user marked admin for its business partner, and is submitted and
 * audited. A failed conversion, or any error or validation message from submit or audit, is thrown
 * as KDBizException, and other exceptions are logged and rethrown as KDBizException with their
 * message, so the operation fails. Push, contact setting and submit/audit run once per source
 * bill, in that order.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 调拨直接出库单自动下推目标单据并提交、审核(保存事务)
 */
public class TransDirAutoPushScmOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(TransDirAutoPushScmOp.class);
    /**
     * Entity number of the target bill that is pushed, submitted and audited.
     */
    private static final String MODULE_DELIVERY = "pur_moduledelivery";
    /**
     * Key of the entry collection on the source bill; it also names the entry entity in the
     * selected rows.
     */
    private static final String BILL_ENTRY = "billentry";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载分录保管者，用于判断是否为协同供应商
        e.getFieldKeys().add("billentry.keeper");
        // The entry collection is loaded so each row's primary key is available for the push
        // selection.
        e.getFieldKeys().add(BILL_ENTRY);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // KDBizException is rethrown as is, so messages already built below reach the user
        // unchanged; any other exception is logged first and wrapped.
        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];

                DynamicObjectCollection billEntryEntity = dataEntity.getDynamicObjectCollection(BILL_ENTRY);
                Iterator<DynamicObject> iterator = billEntryEntity.iterator();
                // Rows are gathered per bill, so each bill gets its own push.
                List<ListSelectedRow> rows = new ArrayList<>(16);
                while (iterator.hasNext()) {
                    DynamicObject entry = iterator.next();
                    DynamicObject keeper = entry.getDynamicObject("keeper");
                    // Rows without a keeper are left out of the push.
                    if (keeper == null) {
                        continue;
                    }
                    Object keeperId = keeper.getPkValue();
                    // The collaboration flag comes from a cached bd_supplier load by the keeper's
                    // id, which fetches only issuppcolla. A keeper that is no supplier (an org)
                    // does not collaborate.
                    keeper = BusinessDataServiceHelper.loadSingleFromCache(keeperId, "bd_supplier",
                        "issuppcolla");
                    // A keeper missing from bd_supplier gives null, which counts as not
                    // collaborating.
                    boolean isSup = keeper != null && keeper.getBoolean("issuppcolla");
                    if (isSup) {
                        ListSelectedRow row = new ListSelectedRow();
                        // The bill key, entry key and entry entity key together make the push
                        // convert only this entry, not the whole bill.
                        row.setPrimaryKeyValue(dataEntity.getPkValue());
                        Object entryId = entry.getPkValue();
                        row.setEntryPrimaryKeyValue(entryId);
                        row.setEntryEntityKey(BILL_ENTRY);
                        rows.add(row);
                    }
                }
                // A bill with no collaborating rows makes no push and no target bill.
                if (!rows.isEmpty()) {
                    List<DynamicObject> targetEntityList = convertBOTP(rows);
                    targetEntityList = afterConvert(targetEntityList);
                    // Errors from submit and from audit are both collected before one exception is
                    // thrown, so its message can hold messages from both steps.
                    StringBuilder errorInfo = generateTargetBill(targetEntityList);
                    if (errorInfo.length() > 0) {
                        throw new KDBizException(errorInfo.toString());
                    }
                }
            }
        } catch (KDBizException exception) {
            throw exception;
        } catch (Exception exception) {
            log.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    private StringBuilder generateTargetBill(List<DynamicObject> targetEntityList) {
        OperationResult result = null;
        StringBuilder errorInfo = new StringBuilder();

        // All converted bills are submitted in one call.
        result = OperationServiceHelper.executeOperate("submit", MODULE_DELIVERY,
            targetEntityList.toArray(new DynamicObject[0]), OperateOption.create());
        buildErrorInfo(result, errorInfo);

        // Only bills whose submit succeeded are audited: if three are submitted and one fails, two
        // are audited, and the failure's messages still cause an exception afterwards.
        result = OperationServiceHelper.executeOperate("audit", MODULE_DELIVERY, result.getSuccessPkIds().toArray(),
            OperateOption.create());
        buildErrorInfo(result, errorInfo);

        return errorInfo;
    }

    private void buildErrorInfo(OperationResult result, StringBuilder errorInfo) {
        // A successful result adds nothing; each error or validation message of a failed one is
        // added on its own line.
        if (!result.isSuccess()) {
            result.getAllErrorOrValidateInfo().forEach(p -> {
                errorInfo.append(p.getMessage()).append('\n');
            });
        }
    }

    private List<DynamicObject> convertBOTP(List<ListSelectedRow> rows) {
        PushArgs args = new PushArgs();
        args.setSelectedRows(rows);
        args.setSourceEntityNumber("im_transdirbill");
        args.setTargetEntityNumber(MODULE_DELIVERY);
        ConvertOperationResult convertResult = ConvertServiceHelper.push(args);
        // The failure message is the overall message, if any, followed by each source bill's row
        // info and failure text on its own line.
        if (!convertResult.isSuccess()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(convertResult.getMessage())) {
                errorMsgBuilder.append(convertResult.getMessage()).append("\n");
            }
            if (convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()) {
                for (SourceBillReport billReport : convertResult.getBillReports()) {
                    errorMsgBuilder.append(billReport.getRowInfo());
                    errorMsgBuilder.append(billReport.getFailMessage()).append("\n");
                }
            }
            throw new KDBizException(errorMsgBuilder.toString());
        }
        MainEntityType deliveryType = MetadataServiceHelper.getDataEntityType(MODULE_DELIVERY);
        // The target objects are built as full bills of the delivery type, with references loaded
        // through BusinessDataReader::loadRefence, so they can be passed straight to submit.
        return convertResult.loadTargetDataObjects(BusinessDataReader::loadRefence, deliveryType);
    }

    /**
     * 转换后处理单据
     * 根据业务伙伴查找其管理员，为目标单设置联系人。
     *
     * @param targetEntityList 目标实体列表
     * @return {@link List}<{@link DynamicObject}>
     */
    private List<DynamicObject> afterConvert(List<DynamicObject> targetEntityList) {
        for (DynamicObject data : targetEntityList) {
            // Bills with no business partner keep whatever contact the conversion gave them.
            DynamicObject bizPartner = data.getDynamicObject("bizpartner");
            if (bizPartner != null) {
                Object bizPartnerId = bizPartner.getPkValue();
                // Matches enabled admin users of this business partner in pur_supuser; the limit
                // of 1 keeps only the first key found.
                QFilter[] qFilters = { new QFilter("isadmin", "=", "1")
                    .and("bizpartner", "=", bizPartnerId).and("enable", "=", EnableStatusEnum.ENABLE.getValue()) };
                List<Object> adminIds = QueryServiceHelper.queryPrimaryKeys("pur_supuser", qFilters, null, 1);
                // With no such admin, the contact is left as converted.
                if (adminIds.isEmpty()) {
                    continue;
                }
                // The key is cast to Long, so pur_supuser keys are taken to be Long values.
                Long adminId = (Long)adminIds.get(0);
                QFilter filter = new QFilter("scpuser", "=", adminId);
                // The business person is found by its scpuser field equal to the admin's key,
                // loading only id, name, number and scpuser.
                DynamicObject admin = BusinessDataServiceHelper.loadSingleFromCache("scp_bizperson",
                    "id,name,number,scpuser", filter.toArray());
                data.set("contacter", admin);
            }
        }
        return targetEntityList;
    }

}
