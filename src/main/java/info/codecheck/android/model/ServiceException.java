package info.codecheck.android.model;

/**
 * A failed service call. The error code is the server's errorCode or the HTTP status, or one of
 * the app's own codes: 100 no network, 401 login failed, 503 server not responding; the server
 * sends 4102 product not found, 4103 nothing found, 4104.
 */
public class ServiceException extends RuntimeException {
    private final int errorCode;

    public ServiceException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
