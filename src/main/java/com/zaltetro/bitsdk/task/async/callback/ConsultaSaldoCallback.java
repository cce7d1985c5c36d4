package com.zaltetro.bitsdk.task.async.callback;

import com.zaltetro.bitsdk.BITInfoOperation;
import com.zaltetro.bitsdk.dao.Tarjeta;

/**
 * Callback interface for asynchronous Card Balance operations.
 * <p>
 *     Include two results: One object of {@link Tarjeta} and an {@link BITInfoOperation}.
 * </p>
 */

public interface ConsultaSaldoCallback {
    /**
     *
     * @param tarjeta Object with Card read.
     * @param operation Object with results of operation.
     */
    void finalizeConsultaSaldo(Tarjeta tarjeta, BITInfoOperation operation);
}
