/* Stand-in for the host platform's exception: the message of an error code formatted from the arguments; a Throwable first argument is the cause. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args),
                args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null);
    }

    protected KDException(String message) {
        super(message);
    }
}
