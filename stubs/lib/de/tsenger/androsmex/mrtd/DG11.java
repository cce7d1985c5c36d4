// Stand-in for androsmex's DG11 (the DNIe reader library is served by no registry here): the DNIe's DG11 as read
// from the card, one address a line, its parts (address, city, province) separated by '<'.
package de.tsenger.androsmex.mrtd;

import java.nio.charset.StandardCharsets;

public final class DG11 {

    private final String[] addresses;

    public DG11(byte[] content) {
        addresses = new String(content, StandardCharsets.UTF_8).split("\n");
    }

    public String getAddress(int index) {
        return index < addresses.length ? addresses[index] : null;
    }
}
