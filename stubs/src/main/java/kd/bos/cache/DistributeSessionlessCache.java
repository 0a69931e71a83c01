/* Stand-in for the host platform's distributed cache (kd.bos): a region of the data file's $cache, not part of any transaction. */
package kd.bos.cache;

import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Object> region;

    DistributeSessionlessCache(Map<String, Object> region) {
        this.region = region;
    }

    public void remove(String key) {
        region.remove(key);
    }
}
