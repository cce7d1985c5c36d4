/*
 * Defines the SDK's own error conditions, each pairing a short code string with an English
 * message; BitSdkException copies both the code and the message of a constant, while
 * BitSdkArgumentException copies only its message.
 */
package com.welretec.bitclient;

/**
 * Error list within SDK BIT.<br>
 * Include {@link BitSdkError#getCode()} and
 * {@link BitSdkError#getMessage()}.
 */
public enum BitSdkError {
    /**
     * Codes 000 and 999 sit outside the numbered ranges: 001 to 005 cover SDK state, null
     * arguments and network failure, and 101 to 108 cover missing request values.
     */
    BITSDK_CARD_RESPONSE_EMPTY("000", "Card does not respond."),
    BITSDK_UNKNOWN_ERROR("999", "Unknown error"),

    BITSDK_IS_NOT_INITIALIZED("001", "SDK is not initialized"),
    BITSDK_CALLBACK_NULL("002", "Callback cannot be null"),
    BITSDK_INTENT_NULL("003", "Intent NFC cannot be null"),
    BITSDK_TDSALEPOINT_NULL("004", "TDSalePoint cannot be null"),
    BITSDK_NETWORK_ERROR("005", "Network error. Cannot connect with server or error reading response"),

    BITSDK_TOKEN_NULL("101", "Token cannot be null"),
    BITSDK_REQUEST_OBJECT_NULL("102", "Inspeccion Request object cannot be null"),

    BITSDK_CARDORDER_NUMBER_NULL("103", "Card Order Number cannot be null"),
    BITSDK_ORDERNUMBER_NULL("104", "Order Number cannot be null"),

    BITSDK_IDENTIFICADOR_NULL("105", "Identificador cannot be null"),
    BITSDK_ACCION_NULL("106", "Accion cannot be null"),

    BITSDK_LINE_NULL("107", "Line cannot be null or empty"),
    BITSDK_ZONE_NULL("108", "Zone cannot be null or empty");


    public String code;
    public String message;

    BitSdkError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
