package com.welretec.bitclient;

/**
 * Exception of the SDK, carrying an error code and message
 */
public class BitSdkException extends Exception {

    public String code;

    /**
     * Creates {@link BitSdkException}.<br>
     * Options for construct:
     * <li>With a {@link BitSdkError}</li>
     * <li>With a {@link StatusCode}</li>
     * <li>With code and message</li>
     * <br>
     * Throwed exception contains specifics {@link BitSdkException#getCode()}
     * and {@link BitSdkException#getMessage()}
     *
     * @param bitSdkError enum{@link BitSdkError}
     */
    public BitSdkException(BitSdkError bitSdkError) {
        super(bitSdkError.getMessage());
        this.code = bitSdkError.getCode();
    }

    public BitSdkException(StatusCode statusCode) {
        super(statusCode.getMessage());
        this.code = statusCode.getCode();
    }

    public BitSdkException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
