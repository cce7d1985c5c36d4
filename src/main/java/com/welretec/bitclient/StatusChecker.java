/*
 * Turns a parsed response map into either a normal return or a BitSdkException. It returns
 * normally only when the STATUS entry equals STATUS_OK, and every other path throws, so a normal
 * return means success. Callers pass the OperationType so that error-log descriptions can be
 * turned into messages for that operation.
 */
package com.welretec.bitclient;

import android.text.TextUtils;

import java.util.HashMap;

public class StatusChecker {

    //Metodo usado para obtener el status de la operacion ejecutada
    public static void checkStatus(OperationType type, HashMap<String, String> response) throws BitSdkException {
        if (response != null && response.containsKey(StatusCode.STATUS.getCode())) {
            String status = response.get(StatusCode.STATUS.getCode());
            if (TextUtils.equals(status, StatusCode.STATUS_OK.getCode())) {
                return;
            } else if (TextUtils.equals(status, StatusCode.STATUS_OKINCONS.getCode())) {
                throw new BitSdkException(StatusCode.STATUS_OKINCONS);
            } else if (TextUtils.equals(status, StatusCode.STATUS_SESSION_INVALID.getCode())) {
                throw new BitSdkException(StatusCode.STATUS_SESSION_INVALID);
            } else if (TextUtils.equals(status, StatusCode.STATUS_TOKEN_EMPTY.getCode())) {
                throw new BitSdkException(StatusCode.STATUS_TOKEN_EMPTY);
            } else if (TextUtils.equals(status, StatusCode.STATUS_PENDING.getCode())) {
                throw new BitSdkException(StatusCode.STATUS_PENDING);
            } else if (TextUtils.equals(status, StatusCode.STATUS_ERR_LOG.getCode())) {
                // For STATUS_ERR_LOG, the interface description is checked before the operation
                // description. The raw text and a message looked up by operation name build the
                // exception. When neither key is present, the generic STATUS_ERR_LOG is used.
                if (response.containsKey(StatusCode.ERR_DESC_IFACE.getCode())) {
                    String error = response.get(StatusCode.ERR_DESC_IFACE.getCode());
                    throw new BitSdkException(error, ErrorMessages.getErrorMessage(type.name(), error));
                } else if (response.containsKey(StatusCode.ERR_DESC_OP.getCode())) {
                    String error = response.get(StatusCode.ERR_DESC_OP.getCode());
                    throw new BitSdkException(error, ErrorMessages.getErrorMessage(type.name(), error));
                } else {
                    throw new BitSdkException(StatusCode.STATUS_ERR_LOG);
                }
            } else if (TextUtils.equals(status, StatusCode.STATUS_KO.getCode())) {
                throw new BitSdkException(StatusCode.STATUS_KO);
            }
            // Reached by any STATUS value that none of the branches above matched.
            throw new BitSdkException(BitSdkError.BITSDK_UNKNOWN_ERROR);
        }
        // A null map, or one without a STATUS entry, is reported as a network error rather than an
        // unknown status.
        throw new BitSdkException(BitSdkError.BITSDK_NETWORK_ERROR);
    }
}
