/* Stand-in for the host platform (kd.bos): the result of a service call. */
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;
    private final Object data;

    private ApiResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, data);
    }

    public static ApiResult fail(String message) {
        return new ApiResult(false, message);
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
