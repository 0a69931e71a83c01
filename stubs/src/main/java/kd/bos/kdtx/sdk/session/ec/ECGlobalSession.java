/*
 * Stand-in for the host platform's distributed transactions (kd.bos): a session begun in an
 * operation registers services; when the operation commits the host calls each one, found as
 * kd.<app>.<module>.mservice.<service>, with its parameter, and keeps a kdtx_transaction record
 * per business info item (businesstype, businessinfo, finished).
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;

public class ECGlobalSession {

    private static final List<ECGlobalSession> PENDING = new ArrayList<>();
    private static ECGlobalSession current;

    private final List<Object[]> services = new ArrayList<>();
    private String businessType;
    private List<String> businessInfo = new ArrayList<>();

    public static void begin(String name, DBRoute route, GlobalSessionType type) {
        current = new ECGlobalSession();
        PENDING.add(current);
    }

    public static void register(String app, String module, String service, CommonParam param, String method) {
        current.services.add(new Object[] {"kd." + app + "." + module + ".mservice." + service, method, param});
    }

    public static void setBusinessType(String businessType) {
        current.businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        current.businessInfo = businessInfo;
    }

    public static void setAsync(boolean async) {
    }

    /** Stand-in: the host's commit: calls the services of the sessions begun so far. */
    public static void commit() {
        List<ECGlobalSession> sessions = new ArrayList<>(PENDING);
        PENDING.clear();
        for (ECGlobalSession session : sessions) {
            boolean finished = true;
            for (Object[] service : session.services) {
                try {
                    Object instance = Class.forName((String) service[0]).getConstructor().newInstance();
                    instance.getClass().getMethod((String) service[1], CommonParam.class).invoke(instance, service[2]);
                } catch (ReflectiveOperationException e) {
                    finished = false;
                    System.err.println("distributed transaction service " + service[0] + " failed: " + e);
                }
            }
            for (String info : session.businessInfo) {
                DynamicObject tx = new DynamicObject(Store.type("kdtx_transaction"));
                tx.set("businesstype", session.businessType);
                tx.set("businessinfo", info);
                tx.set("finished", finished);
                Store.save(tx);
            }
        }
    }

    /** Stand-in: drops the sessions of an operation that rolled back. */
    public static void rollback() {
        PENDING.clear();
    }
}
