// Stand-in for jmulticard's DnieProvider (the DNIe reader library is served by no registry here): the security
// provider that ReadDnieHeadlessFragment registers, holding the NFC tag of the DNIe and the CAN that opens it.
package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;

import java.security.Provider;

public final class DnieProvider extends Provider {

    Tag tag;
    String can;

    public DnieProvider() {
        super("DNIeJCAProvider", "0.1", "DNIe por NFC");
    }

    public void setProviderTag(Tag tag) {
        this.tag = tag;
    }

    public void setProviderCan(String can) {
        this.can = can;
    }
}
