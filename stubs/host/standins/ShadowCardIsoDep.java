// Stands in for a contactless card (transport card or DNIe) behind android.nfc.tech.IsoDep: under Robolectric no
// NFC service exists, so this shadow plays the card whose tag id is in /cards.json. Plain commands; an answer ends
// with the status word (90 00 ok, 63 00 wrong CAN, 69 82 CAN not checked, 6A 82 no such file, 6D 00 unknown command):
//   FF CA 00 00 00        GET UID: the card's serial (its tag id); the BIT service stand-in learns the card by it
//   00 20 00 00 Lc CAN    VERIFY the CAN (DNIe), ASCII digits
//   00 B0 80|SFI 00 00    READ a DNIe file after the CAN: SFI 1E EF.COM (tag list), 01 DG1, 0B DG11 (UTF-8 lines)
// An unknown card, or one taken away (closed) before it answers, throws TagLostException as a real card does.
package standins;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private static Cards data;
    private Tag tag;
    private boolean canChecked;

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] command) throws IOException {
        if (data == null) data = Cards.load();
        String id = Cards.toHex(tag.getId(), tag.getId().length);
        Cards.Card card = data.card(id);
        Cards.Dnie dnie = data.dnie(id);
        if (!isConnected() || (card == null && dnie == null)) throw new TagLostException("Tag was lost.");
        String apdu = Cards.toHex(command, command.length);
        if (apdu.equals("FFCA000000")) return answer(tag.getId(), "9000");
        if (dnie == null) return answer(new byte[0], "6D00");
        if (apdu.startsWith("00200000")) {
            canChecked = new String(command, 5, command.length - 5, StandardCharsets.US_ASCII).equals(dnie.can);
            return answer(new byte[0], canChecked ? "9000" : "6300");
        }
        if (!apdu.startsWith("00B0")) return answer(new byte[0], "6D00");
        if (!canChecked) return answer(new byte[0], "6982");
        switch (apdu.substring(4, 6)) {
            case "9E": return answer(new byte[]{0x61, 0x6B}, "9000");
            case "81": return answer(String.join("\n", dnie.documentNumber, dnie.surname, dnie.name,
                    dnie.birthDate).getBytes(StandardCharsets.UTF_8), "9000");
            case "8B": return answer(String.join("<", dnie.address, dnie.city, dnie.province)
                    .getBytes(StandardCharsets.UTF_8), "9000");
            default: return answer(new byte[0], "6A82");
        }
    }

    private static byte[] answer(byte[] body, String status) {
        byte[] answer = new byte[body.length + 2];
        System.arraycopy(body, 0, answer, 0, body.length);
        System.arraycopy(Cards.fromHex(status), 0, answer, body.length, 2);
        return answer;
    }
}
