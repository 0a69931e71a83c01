/* Stand-in for the host platform's app metadata (kd.bos): the deployed apps are the data file's $apps. */
package kd.bos.entity;

import java.util.List;

import host.Store;

public class AppMetadataCache {

    /** The deployed app of that number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        Object apps = Store.setting("$apps");
        return apps instanceof List && ((List<?>) apps).contains(appNumber) ? new AppInfo(appNumber) : null;
    }
}
