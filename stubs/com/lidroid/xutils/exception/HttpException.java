// Stand-in for xUtils 2's HttpException: the reason an HTTP request failed.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    /** The HTTP status, or 0 when no response was had. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
