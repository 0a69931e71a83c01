package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.AppMetadataCache;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {

    /**
     * 实体类型是否包含该字段
     */
    public static boolean isExistField(DynamicObjectType type, String fieldKey) {
        return type != null && type.getProperty(fieldKey) != null;
    }

    /**
     * 存货核算应用是否已部署
     */
    public static boolean isBizAppExistCal() {
        return AppMetadataCache.getAppInfo("cal") != null;
    }
}
