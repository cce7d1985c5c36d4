package com.zaltetro.bitsdk.task.async.callback;

import com.zaltetro.bitsdk.BITInfoOperation;

import java.util.HashMap;

/**
 * Callback interface for asynchronous Inspection operations.
 * <p>
 *     Include two results: One map of HashMap&lt;String,String&gt; and an {@link BITInfoOperation}.
 * </p>
 */
public interface InspeccionCallback {
    /**
     *
     * @param objects Object with others objects returned.
     * @param operation Object with results of operation.
     */
    void finalizeInspeccion(HashMap<String, String> objects, BITInfoOperation operation);
}
