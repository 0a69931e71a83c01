/*
 * Stand-in for the host platform's resource manager (kd.bos): gives back the text itself. With
 * arguments it fills the text's placeholders, {0}-style or %s-style, as the callers use both.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return text;
        }
        return String.format(text, args);
    }
}
