/*
 * Relays commands between the backend and a contactless card. Each run method takes the tag from
 * the NFC intent and asks the API client for the first step. While the reply status is pending, it
 * sends the reply's CMD value to the card and posts the card's hex answer back for the next step.
 * The loop ends when the status is no longer pending or a reply is null, and the card link is
 * closed before returning. The three runs differ in the endpoints they call and in how a card with
 * no answer is handled.
 */
package com.welretec.bitclient;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.zaltetro.bitsdk.pojo.InspeccionRequest;

import java.io.IOException;
import java.util.HashMap;

public class NfcCardReader {

    public Tag tag = null;
    public Intent intent = null;
    public IsoDep isoDep;

    public NfcCardReader(Intent intent) {
        this.intent = intent;
    }

    /**
     * Converts the hex command to bytes, sends it over the open link and returns the answer as
     * hex. It returns null when the link is not connected or the exchange throws, and callers
     * treat null as a card with no answer.
     */
    public final String transceive(String cmd) {
        byte[] cmdBytes = HexUtil.fromHex(cmd);
        String res = null;
        if (isoDep.isConnected()) {
            byte[] resBytes = null;
            try {
                resBytes = isoDep.transceive(cmdBytes);
            } catch (IOException ignore) {
            }
            if (resBytes != null) {
                res = HexUtil.toHex(resBytes);
            }
        }
        return res;
    }

    public HashMap<String, String> runInspection(String token, InspeccionRequest request) {
        // The intent must carry an NFC tag extra. The first request is sent before connecting, so
        // even a failed request still leads to a connect and a close.
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        isoDep = IsoDep.get(tag);

        BitApiClient bitApiClient = BitApiClient.getInstance();
        HashMap<String, String> respuestaComando = bitApiClient.inspect(token, request);

        try {
            // Any exception while connecting or inside the loop is swallowed, and the latest map
            // is returned as is, possibly still pending.
            isoDep.connect();
            if (isoDep.isConnected()) {
                while (respuestaComando != null && respuestaComando.get(StatusCode.STATUS.getCode()).compareTo(StatusCode.STATUS_PENDING.getCode()) == 0) {
                    String cmd2Card = respuestaComando.get("CMD");
                    String respuestaTarjeta = this.transceive(cmd2Card);
                    if (respuestaTarjeta != null) {
                        respuestaComando = bitApiClient.inspectWithResponse(token, request, respuestaTarjeta);
                    } else {
                        // Setting the status to KO ends the loop, and this is how a card with no
                        // answer is reported to the caller.
                        respuestaComando.put(StatusCode.STATUS.getCode(), StatusCode.STATUS_KO.getCode());
                    }
                }
            }
        } catch (Exception ignore) {
        }

        disconnect();
        return respuestaComando;
    }

    public HashMap<String, String> runBlockCardById(String token, String action, String identifier) {
        //Conectarse a la tarjeta
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        isoDep = IsoDep.get(tag);

        //Iniciar SDK
        BitApiClient bitApiClient = BitApiClient.getInstance();
        HashMap<String, String> respuestaComando = bitApiClient.blockCardById(token, action, identifier);

        try {
            isoDep.connect();
            if (isoDep.isConnected()) {
                while (respuestaComando != null && respuestaComando.get(StatusCode.STATUS.getCode()).compareTo(StatusCode.STATUS_PENDING.getCode()) == 0) {
                    String cmd2Card = respuestaComando.get("CMD");
                    String respuestaTarjeta = this.transceive(cmd2Card);
                    if (respuestaTarjeta != null) {
                        // Each round resends the action and identifier with the card's answer, so
                        // the backend gets the full context on every step.
                        respuestaComando = bitApiClient.blockCard(token, action, respuestaTarjeta, identifier);
                    } else {
                        // Same KO marking as in runInspection, which ends the loop.
                        respuestaComando.put(StatusCode.STATUS.getCode(), StatusCode.STATUS_KO.getCode());
                    }
                }
            }
        } catch (Exception ignore) {
        }

        //Desconectarse de la tarjeta
        disconnect();

        return respuestaComando;
    }

    /**
     * Unlike the other runs, a card with no answer throws BITSDK_CARD_RESPONSE_EMPTY. Later steps
     * carry only the card's answer and the session cookie captured by the first call.
     */
    public HashMap<String, String> runInspectionCommand(String token, String salePoint, boolean opInspeccion) throws BitSdkException {
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        isoDep = IsoDep.get(tag);

        BitApiClient bitApiClient = BitApiClient.getInstance();
        HashMap<String, String> respuestaComando = bitApiClient.sendInspectionCommand(token, salePoint, opInspeccion);

        try {
            isoDep.connect();
            if (isoDep.isConnected()) {
                // TextUtils.equals accepts a missing status key and treats it as not pending, so
                // the loop simply ends.
                while (respuestaComando != null && TextUtils.equals(respuestaComando.get(StatusCode.STATUS.getCode()), StatusCode.STATUS_PENDING.getCode())) {
                    String cmd2Card = respuestaComando.get("CMD");
                    String respuestaTarjeta = this.transceive(cmd2Card);
                    if (respuestaTarjeta != null) {
                        respuestaComando = bitApiClient.sendCommandResponse(respuestaTarjeta);
                    } else {
                        throw new BitSdkException(BitSdkError.BITSDK_CARD_RESPONSE_EMPTY);
                    }
                }
            }
        } catch (BitSdkException e) {
            // The link is closed before rethrowing, so the card is released on this error path;
            // other exceptions fall through to the normal close below.
            disconnect();
            throw e;
        } catch (Exception ignore) {
        }

        //Desconectarse de la tarjeta
        disconnect();

        return respuestaComando;
    }

    /**
     * Any error from close is ignored, so this can be called after a failed connect without
     * throwing.
     */
    public final void disconnect() {
        try {
            this.isoDep.close();
        } catch (Exception ignore) {
        }
    }
}
