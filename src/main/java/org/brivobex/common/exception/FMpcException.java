/*
 * Unchecked exception for query failures that keeps its message in a field of its own and can
 * carry the server's session id; the two shorter constructors pass a null session id, and a null
 * or given cause, to the full one.
 */
package org.brivobex.common.exception;

/**
 * 隐匿查询异常，可携带服务端会话ID
 */
public class FMpcException extends RuntimeException {
    private final String errorMsg;
    private final String sessionId;

    public FMpcException(String errorMsg) {
        this(errorMsg, null, null);
    }

    public FMpcException(String errorMsg, Throwable cause) {
        this(errorMsg, null, cause);
    }

    public FMpcException(String errorMsg, String sessionId, Throwable cause) {
        super(errorMsg, cause);
        this.errorMsg = errorMsg;
        this.sessionId = sessionId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getSessionId() {
        return sessionId;
    }
}
