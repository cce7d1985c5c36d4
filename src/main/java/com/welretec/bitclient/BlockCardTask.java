/*
 * Blocks a card off the main thread. It checks the SDK state and its inputs, runs the NFC block
 * exchange, and passes the final reply through the status check. The reply map and an outcome then
 * reach the callback on the main thread. The outcome starts as failure, becomes success only when
 * the status check passes, and is replaced by the mapped error when a BitSdkException is thrown.
 */
package com.welretec.bitclient;

import android.content.Intent;
import android.os.AsyncTask;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.ZaltetroBITSDK;
import com.zaltetro.bitsdk.task.async.callback.BloqueoCallback;

import java.util.HashMap;

public class BlockCardTask extends AsyncTask<Void, Void, HashMap<String, String>> {

    public BloqueoCallback callback;
    public BITInfoOperation result = OperationMapper.fromBitResult(BitResult.BIT_RESULT_FAILURE);
    public String token;
    public Intent intent;
    public String action;
    public String identificador;

    public BlockCardTask(String token, Intent intent, String action, String identificador, BloqueoCallback callback) {
        this.token = token;
        this.intent = intent;
        this.action = action;
        this.identificador = identificador;
        this.callback = callback;
    }

    @Override
    public HashMap<String, String> doInBackground(Void... params) {
        HashMap<String, String> result = null;
        try {
            ZaltetroBITSDK instance = ZaltetroBITSDK.getInstance();
            // The checks run in this order and only the first failing one is reported; the intent
            // is not checked here.
            if (!instance.isInitialized()) {
                throw new BitSdkException(BitSdkError.BITSDK_IS_NOT_INITIALIZED);
            } else if (callback == null) {
                throw new BitSdkException(BitSdkError.BITSDK_CALLBACK_NULL);
            } else if (token == null) {
                throw new BitSdkException(BitSdkError.BITSDK_TOKEN_NULL);
            } else if (identificador == null) {
                throw new BitSdkException(BitSdkError.BITSDK_IDENTIFICADOR_NULL);
            } else if (action == null) {
                throw new BitSdkException(BitSdkError.BITSDK_ACCION_NULL);
            }
            NfcCardReader cardReader = new NfcCardReader(this.intent);
            // Blocks through the whole card exchange; the result may be null if the first request
            // fails.
            result = cardReader.runBlockCardById(token, action, identificador);
            // If this throws, the map from the card exchange is still returned, so the callback
            // can get a reply map together with an error outcome.
            StatusChecker.checkStatus(OperationType.BLOQUEO, result);
            this.result = OperationMapper.fromBitResult(BitResult.BIT_RESULT_SUCCESS);
        } catch (BitSdkException e) {
            this.result = OperationMapper.fromException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(HashMap<String, String> result) {
        // With a null callback the error was recorded, but there is nowhere to deliver it, so
        // nothing is reported.
        if (callback != null) {
            callback.finalizeBloqueo(result, this.result);
        }
    }
}
