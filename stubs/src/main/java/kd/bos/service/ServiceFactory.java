/*
 * Stand-in for the host platform's service factory (kd.bos). The internationalisation service
 * answers the system time zone from the data file's $sysTimezone, else this machine's.
 */
package kd.bos.service;

import java.util.TimeZone;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {

    public static <T> T getService(Class<T> cls) {
        if (cls == IInteService.class) {
            IInteService service = () -> {
                Object zone = Store.setting("$sysTimezone");
                DynamicObject timezone = new DynamicObject(Store.type("bos_timezone"));
                timezone.set("number", zone == null ? TimeZone.getDefault().getID() : zone.toString());
                return timezone;
            };
            return cls.cast(service);
        }
        throw new IllegalArgumentException("service not available: " + cls.getName());
    }
}
