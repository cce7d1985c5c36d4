package com.welretec.bitclient;

import com.zaltetro.bitsdk.BITInfoOperation;

/**
 * Converts operation result to {@link BITInfoOperation}
 */
public class OperationMapper {

    /**
     * Converts to {@link BITInfoOperation} from {@link BitResult}
     *
     * @param result enum{@link BitResult}
     * @return Operation info {@link BITInfoOperation}
     */
    public static BITInfoOperation fromBitResult(BitResult result) {
        BITInfoOperation info = new BITInfoOperation();
        info.setCode(result.getCode());
        info.setMessage(result.getMessage());
        info.setSuccess(result.isSuccess());
        return info;
    }

    public static BITInfoOperation fromException(BitSdkException e) {
        BITInfoOperation info = new BITInfoOperation();
        info.setCode(e.getCode());
        info.setMessage(e.getMessage());
        info.setSuccess(false);
        return info;
    }
}
