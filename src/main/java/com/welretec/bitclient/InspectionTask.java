/*
 * Runs a manual inspection off the main thread with no card involved. It checks SDK state, the
 * callback, the token and the request in that order. It then sends one blocking request through
 * the shared API client and runs the status check on the reply. The reply map and the outcome
 * reach the callback on the main thread.
 */
package com.welretec.bitclient;

import android.os.AsyncTask;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.ZaltetroBITSDK;
import com.zaltetro.bitsdk.pojo.InspeccionRequest;
import com.zaltetro.bitsdk.task.async.callback.InspeccionCallback;

import java.util.HashMap;

public class InspectionTask extends AsyncTask<Void, Void, HashMap<String, String>> {

    public String token;
    public InspeccionRequest request;
    public InspeccionCallback callback;
    public BITInfoOperation result = OperationMapper.fromBitResult(BitResult.BIT_RESULT_FAILURE);

    public InspectionTask(String token, InspeccionRequest request, InspeccionCallback callback) {
        this.token = token;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public HashMap<String, String> doInBackground(Void... params) {
        HashMap<String, String> result = null;
        try {
            ZaltetroBITSDK instance = ZaltetroBITSDK.getInstance();
            if (!instance.isInitialized()) {
                throw new BitSdkException(BitSdkError.BITSDK_IS_NOT_INITIALIZED);
            } else if (callback == null) {
                throw new BitSdkException(BitSdkError.BITSDK_CALLBACK_NULL);
            } else if (token == null) {
                throw new BitSdkException(BitSdkError.BITSDK_TOKEN_NULL);
            } else if (request == null) {
                throw new BitSdkException(BitSdkError.BITSDK_REQUEST_OBJECT_NULL);
            }
            BitApiClient bitApiClient = BitApiClient.getInstance();
            // A null map from a network or HTTP failure is passed to checkStatus as is.
            result = bitApiClient.manualInspect(token, request);
            StatusChecker.checkStatus(OperationType.INSPECCION, result);
            this.result = OperationMapper.fromBitResult(BitResult.BIT_RESULT_SUCCESS);
        } catch (BitSdkException e) {
            // A reply already received stays in the returned map alongside the error outcome.
            this.result = OperationMapper.fromException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(HashMap<String, String> result) {
        // With a null callback the recorded error has no receiver, so nothing is reported.
        if (callback != null) {
            callback.finalizeInspeccion(result, this.result);
        }
    }
}
