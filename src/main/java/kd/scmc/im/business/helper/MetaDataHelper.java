/*
 * Answers metadata questions: whether an entity type, or the row type of one of its entries,
 * declares a field, and whether the ap and cal applications are registered.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.AppMetadataCache;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {

    /**
     * 实体类型是否包含该字段
     */
    public static boolean isExistField(DynamicObjectType type, String fieldKey) {
        // A null type counts as having no such field.
        return type != null && type.getProperty(fieldKey) != null;
    }

    /**
     * 分录上是否有该字段
     */
    public static boolean isExistField(DynamicObjectType type, String entryKey, String fieldKey) {
        DynamicProperty entry = type == null ? null : type.getProperty(entryKey);
        // The entry property's item type is the row type of that entry, so the field is looked up
        // on the rows, not on the bill.
        return entry != null && isExistField(entry.getItemType(), fieldKey);
    }

    /**
     * 应付应用是否已部署
     */
    public static boolean isBizAppExistAp() {
        return AppMetadataCache.getAppInfo("ap") != null;
    }

    /**
     * 存货核算应用是否已部署
     */
    public static boolean isBizAppExistCal() {
        return AppMetadataCache.getAppInfo("cal") != null;
    }
}
