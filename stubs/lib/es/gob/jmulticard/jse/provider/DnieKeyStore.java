// Stand-in for jmulticard's DnieKeyStore (the DNIe reader library is served by no registry here): load opens the
// DNIe of the provider's tag with its CAN (and fails when the CAN does not open it); the getters read its files.
package es.gob.jmulticard.jse.provider;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.EF_COM;

import java.io.IOException;
import java.io.InputStream;

public final class DnieKeyStore {

    private final MrtdKeyStoreImpl impl;
    private final DnieProvider provider;

    public DnieKeyStore(MrtdKeyStoreImpl impl, DnieProvider provider, String type) {
        this.impl = impl;
        this.provider = provider;
    }

    public void load(InputStream stream, char[] password) throws IOException {
        impl.open(provider.tag, provider.can);
    }

    public EF_COM getEFCOM() throws IOException {
        return new EF_COM(impl.read(0x1E));
    }

    public DG1_Dnie getDatagroup1() throws IOException {
        return new DG1_Dnie(impl.read(0x01));
    }

    public DG11 getDatagroup11() throws IOException {
        return new DG11(impl.read(0x0B));
    }
}
