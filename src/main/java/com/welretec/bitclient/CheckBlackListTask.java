/*
 * Checks a card against the black list over the network, off the main thread, and reports the
 * parsed reply and an outcome to the callback. It first checks SDK state, the callback, the token
 * and both order numbers, in that order, and stops at the first one that fails. Then it makes one
 * request through the shared API client and runs the status check on the reply. A BitSdkException
 * from any of these steps becomes the outcome, replacing the initial failure.
 */
package com.welretec.bitclient;

import android.os.AsyncTask;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.ZaltetroBITSDK;
import com.zaltetro.bitsdk.task.async.callback.CheckListaNegraCallback;

import java.util.HashMap;

public class CheckBlackListTask extends AsyncTask<Void, Void, HashMap<String, String>> {
    public BITInfoOperation result = OperationMapper.fromBitResult(BitResult.BIT_RESULT_FAILURE);
    public CheckListaNegraCallback callback;
    public String token;
    public String cardOrderNumber;
    public String orderNumber;
    public String desfireSerial;

    public CheckBlackListTask(String token, String cardOrderNumber, String orderNumber, String desfireSerial, CheckListaNegraCallback callback) {
        this.callback = callback;
        this.token = token;
        this.cardOrderNumber = cardOrderNumber;
        this.orderNumber = orderNumber;
        this.desfireSerial = desfireSerial;
    }

    @Override
    public HashMap<String, String> doInBackground(Void... params) {
        // Starts as an empty map, so an input-check failure delivers an empty map rather than
        // null. After the request it becomes null if the request failed.
        HashMap<String, String> result = new HashMap<>();
        try {
            ZaltetroBITSDK instance = ZaltetroBITSDK.getInstance();
            if (!instance.isInitialized()) {
                throw new BitSdkException(BitSdkError.BITSDK_IS_NOT_INITIALIZED);
            } else if (callback == null) {
                throw new BitSdkException(BitSdkError.BITSDK_CALLBACK_NULL);
            } else if (token == null) {
                throw new BitSdkException(BitSdkError.BITSDK_TOKEN_NULL);
            } else if (cardOrderNumber == null) {
                throw new BitSdkException(BitSdkError.BITSDK_CARDORDER_NUMBER_NULL);
            } else if (orderNumber == null) {
                throw new BitSdkException(BitSdkError.BITSDK_ORDERNUMBER_NULL);
            }

            BitApiClient bitApiClient = BitApiClient.getInstance();
            // desfireSerial is not checked and is passed on as given, possibly null.
            result = bitApiClient.checkBlackList(token, cardOrderNumber, orderNumber, desfireSerial);

            // The status check decides success; if it throws, the reply map is still returned with
            // the error outcome.
            StatusChecker.checkStatus(OperationType.CHECK_BLACK_LIST, result);
            this.result = OperationMapper.fromBitResult(BitResult.BIT_RESULT_SUCCESS);

        } catch (BitSdkException e) {
            this.result = OperationMapper.fromException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(HashMap<String, String> result) {
        // With a null callback the recorded error has no receiver, so nothing is reported.
        if (callback != null) {
            callback.finalizeCheckListaNegra(result, this.result);
        }
    }
}
