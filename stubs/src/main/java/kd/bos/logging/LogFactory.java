/* Stand-in for the host platform's logging (kd.bos): loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
