// Stand-in for androsmex's EF_COM (the DNIe reader library is served by no registry here): the DNIe's list of
// data group tags (0x61 DG1, 0x6B DG11) as read from the card.
package de.tsenger.androsmex.mrtd;

public final class EF_COM {

    private final byte[] tagList;

    public EF_COM(byte[] content) {
        tagList = content;
    }

    public byte[] getTagList() {
        return tagList;
    }
}
