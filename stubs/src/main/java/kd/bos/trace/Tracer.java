/* Stand-in for the host platform's tracing (kd.bos): spans record nothing here. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
