/* Stand-in for the host platform's distributed transactions (kd.bos): the kind of a global session. */
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    COMBINATION
}
