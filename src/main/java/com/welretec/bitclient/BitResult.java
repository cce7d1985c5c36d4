package com.welretec.bitclient;

/**
 * Summary of operation results.<br>
 * Include result list {@link BitResult#BIT_RESULT_SUCCESS}
 * {@link BitResult#BIT_RESULT_FAILURE}.
 * And specific methods {@link BitResult#isSuccess()},
 * {@link BitResult#getCode()} and {@link BitResult#getMessage()}
 */
public enum BitResult {
    BIT_RESULT_SUCCESS(true, "000", "Operación realizada correctamente"),
    BIT_RESULT_FAILURE(false, "001", "Operación fallida");

    public boolean success;
    public String code;
    public String message;

    BitResult(boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }


}
