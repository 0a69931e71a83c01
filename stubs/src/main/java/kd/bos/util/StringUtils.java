/* Stand-in for the host platform's string helper (kd.bos.util). */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
