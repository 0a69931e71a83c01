/* Stand-in for the host platform's distributed transactions (kd.bos): the parameter handed to a registered service. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
