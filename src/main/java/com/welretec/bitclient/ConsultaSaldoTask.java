/*
 * Builds a session writer and a card reader from the same sale point, and only the writer gets the
 * token. In the background, the card is read only when the writer's outcome is success. Otherwise
 * the callback gets a null card with the writer's outcome, or with the mapped error if a
 * BitSdkException is thrown.
 */
package com.welretec.bitclient;

import android.content.Intent;
import android.os.AsyncTask;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.dao.Tarjeta;
import com.zaltetro.bitsdk.task.async.callback.ConsultaSaldoCallback;

/**
 * Runs the card session and, when it succeeds, reads the card data and hands it to the callback.
 */
public class ConsultaSaldoTask extends AsyncTask<Void, Void, Tarjeta> {

    public ConsultaSaldoCallback callback;
    public BITInfoOperation result;
    public CardReader balanceReader;
    public BitWriter session;

    /**
     * Instantiates a new {@link ConsultaSaldoTask} object.
     */
    public ConsultaSaldoTask(Intent intent, String salePoint, String token, ConsultaSaldoCallback callback) {
        this.callback = callback;
        session = new BitWriter(intent, salePoint);
        session.setToken(token);
        balanceReader = new CardReader(salePoint);
    }

    @Override
    public Tarjeta doInBackground(Void... params) {
        try {
            result = session.execute();
            // On a non-success outcome the card is not read, and that outcome is delivered
            // unchanged with a null card.
            if (result.isSuccess()) {
                return balanceReader.readCard();
            }
        } catch (BitSdkException e) {
            result = OperationMapper.fromException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Tarjeta result) {
        // The outcome is passed from the field, not from the returned card, so a null card always
        // comes with an explanatory outcome.
        if (callback != null) {
            callback.finalizeConsultaSaldo(result, this.result);
        }
    }

}
