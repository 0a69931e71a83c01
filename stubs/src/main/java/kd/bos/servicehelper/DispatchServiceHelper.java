/* Stand-in for the host platform's service dispatch (kd.bos): other apps' services, see host.Services. */
package kd.bos.servicehelper;

import host.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return Services.invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
