/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.api;

/** What an API service returns: success, error code, message and data. */
public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.errorCode = "400";
        result.message = message;
        return result;
    }

    public static ApiResult ex(Throwable e) {
        ApiResult result = new ApiResult();
        result.errorCode = "500";
        result.message = e == null ? null : e.getMessage();
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setText(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }
}
