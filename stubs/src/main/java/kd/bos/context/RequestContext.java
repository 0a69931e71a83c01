/* Stand-in for the host platform's request context (kd.bos): the current user is the data file's $user. */
package kd.bos.context;

import host.Store;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        Object user = Store.setting("$user");
        return user == null ? 0L : Long.parseLong(user.toString());
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }
}
