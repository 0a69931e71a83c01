/*
 * Loads the organization-level parameters of the application that owns a form, in one batch
 * through the parameter reader's cache.
 */
package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterReader;

/**
 * 应用参数帮助类
 */
public class AppParameterHelper {

    /**
     * 单据所属应用的组织级参数：Map<组织ID, Map<参数名, 参数值>>
     */
    public static Map<String, Map<String, Object>> getBatchAppParameterByFormId(String formId, List<Long> orgIds) {
        // The application id comes from the form's entity metadata, so every form of the same
        // application reads the same parameters.
        String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
        return ParameterReader.loadBatchSystemParameterByOrgFromCache(new AppParam(null, appId, "05", orgIds, 0L, 0L));
    }
}
