/*
 * Holds an operation's outcome as a success flag plus code and message strings, reachable through
 * accessors or the public fields directly.
 */
package com.zaltetro.bitsdk;

public class BITInfoOperation {

    public String code;
    public String message;
    /**
     * Defaults to false until set, so an unfilled instance reads as failed.
     */
    public boolean success;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // A null code or message prints as 'null' inside the quotes.
        return "BITInfoOperation { " +
                "success=" + success +
                ", code='" + code + '\'' +
                ", message='" + message + '\'' +
                " } ";
    }
}
