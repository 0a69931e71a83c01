/* Stand-in for the host platform's distributed transactions (kd.bos): the switch is the data file's $ecServiceSwitch. */
package kd.bos.kdtx.sdk.ext.consumer;

import host.Store;

public class ECServiceSwitch {

    public static boolean isOpened() {
        return Boolean.TRUE.equals(Store.setting("$ecServiceSwitch"));
    }
}
