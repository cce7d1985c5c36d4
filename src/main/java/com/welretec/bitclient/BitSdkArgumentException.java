package com.welretec.bitclient;

/**
 * Exception for invalid arguments, carrying the message of a {@link BitSdkError}
 */
public class BitSdkArgumentException extends IllegalArgumentException {

    /**
     * Creates a {@link BitSdkArgumentException} customized
     *
     * @param bitSdkError gets from {@link BitSdkError}
     */
    public BitSdkArgumentException(BitSdkError bitSdkError) {
        // Only the message is kept, so callers cannot read the BitSdkError code back from this
        // exception.
        super(bitSdkError.getMessage());
    }
}
