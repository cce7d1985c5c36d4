package com.welretec.bitclient;

import android.content.Intent;
import android.text.TextUtils;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.ZaltetroBITSDK;

import java.util.HashMap;

public class BitWriter {
    public String sessionKey;
    public String salePoint;
    public String pin;
    public Intent intent;
    public boolean forceFlag;

    public BitWriter(Intent intent, String salePoint) {
        this.intent = intent;
        this.salePoint = salePoint;
    }

    public BITInfoOperation execute() {
        if (!ZaltetroBITSDK.getInstance().isInitialized()) {
            throw new BitSdkArgumentException(BitSdkError.BITSDK_IS_NOT_INITIALIZED);
        }
        if (intent == null) {
            throw new BitSdkArgumentException(BitSdkError.BITSDK_INTENT_NULL);
        }
        if (salePoint == null || TextUtils.isEmpty(salePoint)) {
            throw new BitSdkArgumentException(BitSdkError.BITSDK_TDSALEPOINT_NULL);
        }
        if (!TextUtils.isEmpty(pin)) forceFlag = true;

        BitApiClient.getInstance().clearSession();

        if (!TextUtils.isEmpty(sessionKey)){
            BitApiClient.getInstance().setSessionCookie(sessionKey);
        }


        NfcCardReader nfcCardReader = new NfcCardReader(intent);
        try {
            HashMap<String, String> response = nfcCardReader.runInspectionCommand(pin, salePoint, forceFlag);
            StatusChecker.checkStatus(OperationType.LECTURA, response);

            if (response.containsKey("SerialHSM")) {
                BitApiClient.getInstance().setToken(response.get("SerialHSM"));
            }
            if (response.containsKey("SALCounter")) {
                BitApiClient.getInstance().setUserId(response.get("SALCounter"));
            }

            return OperationMapper.fromBitResult(BitResult.BIT_RESULT_SUCCESS);
        } catch (BitSdkException e) {
            // An "OK but inconsistent" status is still reported as a success
            if (TextUtils.equals(e.getCode(), StatusCode.STATUS_OKINCONS.getCode())) {
                BITInfoOperation info = new BITInfoOperation();
                info.setSuccess(true);
                info.setCode("001");
                info.setMessage(e.getMessage());
                return info;
            } else {
                return OperationMapper.fromException(e);
            }
        }
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
