/*
 * Runs an NFC inspection read on a card for a sale point, after checking that the SDK is
 * initialized and that the intent and sale point are set. Before reading, it clears the shared API
 * client's session and restores the caller's session cookie if one was given. The HSM serial and
 * SAL counter from the response are stored on that shared client, where CardReader.buildCard later
 * copies them onto the card. A BitSdkException raised during the read is turned into a returned
 * result, not rethrown.
 */
package com.welretec.bitclient;

import android.content.Intent;
import android.text.TextUtils;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.ZaltetroBITSDK;

import java.util.HashMap;

public class BitWriter {
    public String sessionCookie;
    public String salePoint;
    public String token;
    public Intent intent;
    /**
     * Set to true by execute whenever token is non-empty and never reset there, so once true it
     * stays true for later calls on the same instance.
     */
    public boolean opInspeccion;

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
        if (!TextUtils.isEmpty(token)) opInspeccion = true;

        // Clearing first means only the cookie set just below, if any, carries into this read; no
        // session left from an earlier operation remains.
        BitApiClient.getInstance().clearSession();

        if (!TextUtils.isEmpty(sessionCookie)){
            BitApiClient.getInstance().setSessionCookie(sessionCookie);
        }


        NfcCardReader nfcCardReader = new NfcCardReader(intent);
        try {
            HashMap<String, String> response = nfcCardReader.runInspectionCommand(token, salePoint, opInspeccion);
            // An exception from the check skips the two stores below, so serial and counter are
            // kept only from a response that passed.
            StatusChecker.checkStatus(OperationType.LECTURA, response);

            if (response.containsKey("SerialHSM")) {
                BitApiClient.getInstance().setSerialHsm(response.get("SerialHSM"));
            }
            if (response.containsKey("SALCounter")) {
                BitApiClient.getInstance().setSalCounter(response.get("SALCounter"));
            }

            return OperationMapper.fromBitResult(BitResult.BIT_RESULT_SUCCESS);
        } catch (BitSdkException e) {
            // An "OK but inconsistent" status is still reported as a success
            if (TextUtils.equals(e.getCode(), StatusCode.STATUS_OKINCONS.getCode())) {
                BITInfoOperation info = new BITInfoOperation();
                info.setSuccess(true);
                // Fixed success code for the OK-but-inconsistent case; the exception's message is
                // passed through unchanged.
                info.setCode("001");
                info.setMessage(e.getMessage());
                return info;
            } else {
                return OperationMapper.fromException(e);
            }
        }
    }

    /**
     * Must be called before execute, because execute decides the inspection flag from this value.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
