// Stand-in for the host platform's exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
