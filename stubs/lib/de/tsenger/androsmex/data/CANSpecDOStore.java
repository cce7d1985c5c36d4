// Stand-in for androsmex's CANSpecDOStore (the DNIe reader library is served by no registry here): the store of
// known CANs of the app; the reader stand-in needs none kept, so it only holds the context.
package de.tsenger.androsmex.data;

import android.content.Context;

public final class CANSpecDOStore {

    public final Context context;

    public CANSpecDOStore(Context context) {
        this.context = context;
    }
}
