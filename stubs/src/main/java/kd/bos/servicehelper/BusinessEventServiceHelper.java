/* Stand-in for the host platform's business event service (kd.bos): each raised event is kept as a bec_event record. */
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class BusinessEventServiceHelper {

    public static void triggerEvent(String eventNumber, List<Object> businessKeys) {
        DynamicObject event = new DynamicObject(Store.type("bec_event"));
        event.set("number", eventNumber);
        event.set("businesskeys", businessKeys.stream().map(String::valueOf).collect(Collectors.joining(",")));
        event.set("createtime", new Date());
        Store.save(event);
    }
}
