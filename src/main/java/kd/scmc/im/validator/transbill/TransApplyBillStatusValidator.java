/*
 * Blocks an operation on transfer bills whose source transfer application has bill status "D",
 * which the error message treats as closed. The source is read from the main bill fields on the
 * first entry row. validate first groups the bills by source id, skipping virtual bills, bills
 * without entries and bills sourced from other entity types. It then loads all referenced
 * applications in one cached query and adds an error to every bill that points at a closed one.
 */
package kd.scmc.im.validator.transbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 要求：校验调拨生成的调拨单，其来源（调拨申请单）如果已关闭，则反关闭后才能操作。
 */
public class TransApplyBillStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the entry's source id and source entity type to the loaded properties so validate
        // can read them without a further load.
        Set<String> set = super.preparePropertys();
        // 来源单据
        set.add("mainbillid");
        set.add("mainbillentity");
        return set;
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Several transfer bills can come from the same application, so each source id maps to the
        // set of bills that must all be flagged together.
        Map<Object, Set<ExtendedDataEntity>> srcIdToEntityMapping = new HashMap<>(dataEntities.length);
        HashSet<Object> mainBillIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object isVirtualBill = dataEntity.getValue("isvirtualbill");
            // A virtual bill with the flag set to true is never checked; a missing flag counts as
            // not virtual.
            if (isVirtualBill != null && (Boolean)isVirtualBill) {
                continue;
            }
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            if (entries == null || entries.size() == 0) {
                continue;
            }
            // Only the first entry row decides the source of the whole bill; later rows are not
            // looked at.
            DynamicObject entry = entries.get(0);
            String mainBillEntity = entry.getString("mainbillentity");
            Object mainBillId = entry.get("mainbillid");
            if (mainBillId == null) {
                continue;
            }
            if (!"im_transapply".equals(mainBillEntity)) {
                continue;
            }
            // Ids come only from bills sourced from "im_transapply", so every loaded application
            // has a matching set here.
            Set<ExtendedDataEntity> set = srcIdToEntityMapping.computeIfAbsent(mainBillId, key -> new HashSet<>());
            set.add(dataEntity);
            mainBillIds.add(mainBillId);
        }
        // One batch load for all ids, reading just id and billstatus, instead of one query per
        // bill.
        Map<Object, DynamicObject> transApplyBillMap =
            BusinessDataServiceHelper.loadFromCache("im_transapply", "id,billstatus", new QFilter("id", "in", mainBillIds).toArray());

        for (Map.Entry<Object, DynamicObject> objectEntry : transApplyBillMap.entrySet()) {
            Object srcBillId = objectEntry.getKey();
            DynamicObject bill = objectEntry.getValue();
            Object billStatus = bill.get("billstatus");
            if ("D".equals(billStatus)) {
                Set<ExtendedDataEntity> extendedDataEntities = srcIdToEntityMapping.get(srcBillId);
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // The bill number fills the %1$s placeholder, so bill TB-001 gets a message
                    // naming TB-001.
                    Object billNo = dataEntity.get("billno");
                    // 单据“%1$s”来源的调拨申请单已关闭，请反关闭后操作。
                    String msg = String
                        .format(ResManager.loadKDString("单据“%1$s”来源的调拨申请单已关闭，请反关闭后操作。", "TransApplyBillStatusValidator_0",
                            "scmc-im-opplugin", new Object[0]), billNo);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }

}
