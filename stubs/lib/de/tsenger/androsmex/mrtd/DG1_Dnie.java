// Stand-in for androsmex's DG1_Dnie (the DNIe reader library is served by no registry here): the DNIe's DG1 as
// read from the card, UTF-8 lines: document number, surname, name, birth date (dd/MM/yyyy).
package de.tsenger.androsmex.mrtd;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DG1_Dnie {

    private final String[] fields;

    public DG1_Dnie(byte[] content) {
        fields = new String(content, StandardCharsets.UTF_8).split("\n");
    }

    public String getOptData() {
        return fields[0];
    }

    public String getSurname() {
        return fields[1];
    }

    public String getName() {
        return fields[2];
    }

    /** The birth date as "dd MMM yyyy". */
    public String getDateOfBirth() {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    .format(new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).parse(fields[3]));
        } catch (ParseException e) {
            return null;
        }
    }
}
