// Stand-in for jmulticard's MrtdKeyStoreImpl (the DNIe reader library is served by no registry here): talks to the
// DNIe through android.nfc.tech.IsoDep with plain commands, each answer ending with the status word 90 00:
//   00 20 00 00 Lc CAN    VERIFY the CAN (ASCII digits): 63 00 when it does not open the card
//   00 B0 80|SFI 00 00    READ a file after the CAN: SFI 1E EF.COM, 01 DG1, 0B DG11
package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class MrtdKeyStoreImpl {

    private IsoDep card;

    void open(Tag tag, String can) throws IOException {
        card = IsoDep.get(tag);
        if (card == null) throw new IOException("La tarjeta no es un DNIe");
        card.connect();
        byte[] digits = can.getBytes(StandardCharsets.US_ASCII);
        byte[] verify = new byte[5 + digits.length];
        verify[1] = 0x20;
        verify[4] = (byte) digits.length;
        System.arraycopy(digits, 0, verify, 5, digits.length);
        send(verify);
    }

    byte[] read(int sfi) throws IOException {
        return send(new byte[]{0x00, (byte) 0xB0, (byte) (0x80 | sfi), 0x00, 0x00});
    }

    private byte[] send(byte[] command) throws IOException {
        byte[] answer = card.transceive(command);
        int n = answer.length;
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0x00) {
            card.close();
            throw new IOException("El DNIe rechaza la orden");
        }
        return Arrays.copyOf(answer, n - 2);
    }
}
