/*
 * Builds one string from a first part followed by any number of further values.
 */
package kd.scmc.im.utils;

/**
 * 字符串工具
 */
public class IMStringUtils {

    /**
     * 依次拼接各部分的文本
     */
    public static String append(String first, Object... others) {
        // A null first part becomes empty text, but a null among the others is appended as the
        // word null.
        StringBuilder builder = new StringBuilder(first == null ? "" : first);
        for (Object other : others) {
            builder.append(other);
        }
        return builder.toString();
    }
}
