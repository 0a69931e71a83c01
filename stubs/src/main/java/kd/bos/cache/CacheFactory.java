/* Stand-in for the host platform's cache factory (kd.bos): regions of the data file's $cache: {"<region>": {"<key>": value}}. */
package kd.bos.cache;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        Object cache = Store.setting("$cache");
        if (!(cache instanceof JSONObject)) {
            cache = new JSONObject(true);
            Store.setSetting("$cache", cache);
        }
        JSONObject regions = (JSONObject) cache;
        if (regions.getJSONObject(region) == null) {
            regions.put(region, new JSONObject(true));
        }
        return new DistributeSessionlessCache(regions.getJSONObject(region));
    }
}
