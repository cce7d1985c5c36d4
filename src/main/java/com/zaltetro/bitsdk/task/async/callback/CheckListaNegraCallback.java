package com.zaltetro.bitsdk.task.async.callback;

import com.zaltetro.bitsdk.BITInfoOperation;

import java.util.HashMap;

/**
 * Callback interface for asynchronous check black list operations.
 * <p>
 *     Include two results: One map of HashMap&lt;String,String&gt; and an {@link BITInfoOperation}.
 * </p>
 */

public interface CheckListaNegraCallback {
    /**
     *
     * @param objects Object with others objects returned.
     * @param operation Object with results of operation.
     */
    void finalizeCheckListaNegra(HashMap<String, String> objects, BITInfoOperation operation);
}
