/* Stand-in for the host platform's logging (kd.bos): writes to standard error. */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Fixed false here; the platform's logger reflects its configured level.
     */
    public boolean isDebugEnabled() {
        return false;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void debug(String message) {
        System.err.println("DEBUG " + name + ": " + message);
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + ": " + e);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + ": " + message + ": " + e);
    }
}
