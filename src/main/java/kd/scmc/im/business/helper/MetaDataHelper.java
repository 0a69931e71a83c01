package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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
}
