package ggsdk.internal.core.net.http;

/**
 * The result of one HTTP call: the status code, the reason or the error, and the body when it is
 * a JSON object.
 */
public class HttpResponse {
    public int mCode;
    public String mMessage;
    public Object mData;

    public HttpResponse(int code, String message, Object data) {
        mCode = code;
        mMessage = message;
        mData = data;
    }

    /**
     * @return true for a 2xx status
     */
    public boolean isSuccess() {
        return mCode >= 200 && mCode < 300;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public Object getData() {
        return mData;
    }
}
