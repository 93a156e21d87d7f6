/* Stand-in for the host platform's error code: a message pattern. */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String message;

    /** Only the message pattern is kept; nothing reads the code. */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
