/*
 * Stand-in for the host platform's parameter service (kd.bos): app parameters per org come from
 * the data file's $appParams: {"<app id>": {"<org id>": {"<parameter>": value}}}.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.param.AppParam;

public class ParameterReader {

    public static Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(AppParam param) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        Object all = Store.setting("$appParams");
        JSONObject app = all instanceof JSONObject ? ((JSONObject) all).getJSONObject(param.getAppId()) : null;
        if (app != null) {
            for (Long orgId : param.getOrgIds()) {
                JSONObject values = app.getJSONObject(String.valueOf(orgId));
                if (values != null) {
                    result.put(String.valueOf(orgId), new HashMap<>(values));
                }
            }
        }
        return result;
    }
}
