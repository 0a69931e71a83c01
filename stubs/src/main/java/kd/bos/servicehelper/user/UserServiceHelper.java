/* Stand-in for the host platform's user service (kd.bos): the current user is the data file's $user. */
package kd.bos.servicehelper.user;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {

    public static DynamicObject getCurrentUser(String selectProperties) {
        return Store.target("bos_user", Store.setting("$user"));
    }
}
