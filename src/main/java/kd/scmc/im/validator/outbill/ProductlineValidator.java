/*
 * Rejects entry rows whose product line is not an enabled product line available to the bill's
 * org. validate first calls cacheProductline, which groups the product-line ids used on every bill
 * by org pk. It then runs one bd_productline query per org, filtered by that org's base-data
 * filter, the collected ids and enable = true. The ids returned are stored in orgGroupCache, and
 * checkProductline tests each row against that cached set. The cache must be filled before any
 * check, because checkProductline reads it without querying.
 */
package kd.scmc.im.validator.outbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.collections.CollectionUtils;

/**
 * 产品线校验器
 */
public class ProductlineValidator extends AbstractValidator {
    /**
     * Maps org pk to the product-line ids that passed the base-data query for that org; filled by
     * cacheProductline and read by checkProductline.
     */
    private Map<Object, Set<Object>> orgGroupCache = new HashMap<>(16);
    @Override
    public void validate() {
        // The trace span closes through try-with-resources even if a check throws.
        try( TraceSpan span = Tracer.create("ProductlineValidator", "validate") ) {
            cacheProductline();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkProductline(dataEntity);
            }
        }
    }
    /**
     * 批量获取产品线基础资料
     *
     */
    private void cacheProductline() {
        Map<Object, Set<Object>> orgGroup = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invBill = dataEntity.getDataEntity();
            DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
            DynamicObject org = invBill.getDynamicObject("org");
            // Bills without an org or without entry rows add nothing to the cache;
            // checkProductline skips the same bills.
            if (null == org || CollectionUtils.isEmpty(collect)) {
                continue;
            }
            Object orgId = org.getPkValue();
            Set<Object> productlineSet = orgGroup.get(orgId);
            // Bills sharing an org merge their product-line ids into one set, so each org is
            // queried once.
            if (null == productlineSet) {
                productlineSet = new HashSet<>(16);
                orgGroup.put(orgId, productlineSet);
            }
            for (DynamicObject entry : collect) {
                DynamicObject productline = entry.getDynamicObject("productline");
                // Rows without a product line add no id, because getPkId returns null and
                // addIgnoreNull drops it.
                CollectionUtils.addIgnoreNull(productlineSet, getPkId(productline));
            }
        }
        // No org collected means no query at all.
        if (orgGroup.isEmpty()) {
            return;
        }
        for (Map.Entry<Object, Set<Object>> entry : orgGroup.entrySet()) {
            // The key is cast to Long, so checkProductline's Long lookup finds the same entry.
            Long orgId = (Long) entry.getKey();
            Set<Object> productGrp = entry.getValue();
            String entityName = "bd_productline";
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(
                    entityName, orgId);
            // Only ids actually used on the bills are queried, and the enable filter leaves out
            // disabled lines.
            qFilter.and("id", "in", productGrp);
            qFilter.and("enable", "=", Boolean.TRUE);

            // 查询产品线
            DynamicObjectCollection productlines =
                    QueryServiceHelper.query("bd_productline", "id", qFilter.toArray(), null);
            Set<Object> productlineIdSet = productlines.stream().map(item -> item.get("id")).collect(Collectors.toSet());
            orgGroupCache.put(orgId, productlineIdSet);
        }
    }

    /**
     * Returns null for a null object, otherwise its pk cast to Long.
     */
    private Long getPkId(DynamicObject dynamicObject) {
        if(null != dynamicObject){
            return (Long)dynamicObject.getPkValue();
        }
        return null;
    }

    private void checkProductline(ExtendedDataEntity dataEntity) {
        DynamicObject invBill = dataEntity.getDataEntity();
        DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
        DynamicObject orgDym = invBill.getDynamicObject("org");
        // Uses the same skip conditions as cacheProductline, so every org reaching the lookup
        // below was cached.
        if (orgDym == null || CollectionUtils.isEmpty(collect)) {
            return;
        }
        Long orgId = this.getPkId(orgDym);
        for (DynamicObject entry : collect) {
            DynamicObject productlineDym = entry.getDynamicObject("productline");
            // An empty product-line field is not checked here.
            if (productlineDym == null) continue;
            Set<Object> productIds = this.orgGroupCache.get(orgId);
            if (productIds.contains(this.getPkId(productlineDym))) continue;
            String proNum = productlineDym.getString("number");
            String message = String.format(ResManager.loadKDString("编码为“%1$s”的产品线不存在或已禁用。","ProductlineValidator_0","scmc-im-opplugin",new Object[0]), new Object[]{proNum});
            // One message is added per failing row, so a line used on several rows is reported
            // several times.
            this.addMessage(dataEntity, message, ErrorLevel.Error);
        }
    }

}
