/* Stand-in for the host platform's string helper (kd.bos.dataentity.utils). */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
