/* Stand-in for the host platform's internationalisation service (kd.bos). */
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    /** The system time zone (a bos_timezone with its number, e.g. "Asia/Shanghai"). */
    DynamicObject getSysTimezone();
}
