// Stands in for the contactless cards' own data (the cards that a real phone would touch): the data file
// /cards.json shared by the card stand-in (ShadowCardIsoDep) and the BIT service stand-in, and the tag intent that
// Android's NFC dispatch hands to HomeActivity when a card touches the phone.
package standins;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.google.gson.Gson;
import com.zaltetro.crtm.inspeccion.activities.HomeActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Cards {

    /** A transport card: its serial (the chip's UID, also its tag id) and its data under the BIT service's keys. */
    public static final class Card {
        public String serial;
        public Map<String, String> data;
        public List<Map<String, String>> profiles;
        public List<Map<String, String>> titles;
    }

    /** A DNIe: tag id, CAN and the data of its DG1 and DG11 files. */
    public static final class Dnie {
        public String tagId, can, documentNumber, name, surname, birthDate, address, city, province;
    }

    /** What the BIT service answers for an inspection without a title valid that day. */
    public static final class Irregularity {
        public String code, description;
        public double penalty;
    }

    public List<Card> cards;
    public List<Dnie> dnie;
    public List<String> blackList;
    public Irregularity noValidTitle;

    /** A fresh copy of /cards.json. */
    public static Cards load() {
        return new Gson().fromJson(new InputStreamReader(Cards.class.getResourceAsStream("/cards.json"),
                StandardCharsets.UTF_8), Cards.class);
    }

    public Card card(String serial) {
        for (Card card : cards) {
            if (card.serial.equalsIgnoreCase(serial)) return card;
        }
        return null;
    }

    public Dnie dnie(String tagId) {
        for (Dnie d : dnie) {
            if (d.tagId.equalsIgnoreCase(tagId)) return d;
        }
        return null;
    }

    /** The intent of a card put to the phone (HomeActivity's NFC foreground dispatch), for controller.newIntent. */
    public static Intent tagIntent(Context context, String tagIdHex) {
        byte[] id = fromHex(tagIdHex);
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(context, HomeActivity.class).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    static String toHex(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) hex.append(String.format("%02X", bytes[i]));
        return hex.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
