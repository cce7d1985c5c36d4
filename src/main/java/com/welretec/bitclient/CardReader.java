/*
 * Reads a card's balance through the shared API client and turns the flat key/value response into
 * a Tarjeta with its profiles and titles. readCard checks the SDK state and sale point, fetches,
 * checks the status as a balance query, renews the session, and then calls parseCard, which calls
 * buildCard, parseProfiles and parseTitles in turn. Repeated entries use numbered keys such as
 * "P1N" or "T2ID". Dates use day-month-year text, and a value that fails to parse is stored as
 * null. The HSM serial and SAL counter come from state left on the shared client by
 * BitWriter.execute, not from the response.
 */
package com.welretec.bitclient;

import android.text.TextUtils;

import com.zaltetro.bitsdk.ZaltetroBITSDK;
import com.zaltetro.bitsdk.dao.Perfil;
import com.zaltetro.bitsdk.dao.Tarjeta;
import com.zaltetro.bitsdk.dao.Titulo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CardReader {
    public String salePoint;

    public CardReader(String salePoint) {
        this.salePoint = salePoint;
    }

    /**
     * Argument problems throw BitSdkArgumentException before any request is made. The session is
     * renewed only after the status check returns, so an exception from that check leaves the
     * session untouched. The result can be null when parseCard finds no status key.
     */
    public Tarjeta readCard() throws BitSdkException {
        if (!ZaltetroBITSDK.getInstance().isInitialized()) {
            throw new BitSdkArgumentException(BitSdkError.BITSDK_IS_NOT_INITIALIZED);
        }
        if (salePoint == null || TextUtils.isEmpty(salePoint)) {
            throw new BitSdkArgumentException(BitSdkError.BITSDK_TDSALEPOINT_NULL);
        }

        BitApiClient bitApiClient = BitApiClient.getInstance();

        HashMap<String, String> response = bitApiClient.fetchBalance();
        StatusChecker.checkStatus(OperationType.CONSULTA_SALDO, response);

        bitApiClient.renewSession();

        return parseCard(response);
    }

    /**
     * The eight identity fields are copied without checks, so a missing key passes null to its
     * setter. Optional fields below are set only when their key is present, so the Tarjeta
     * defaults stay otherwise.
     */
    public final Tarjeta buildCard(HashMap<String, String> response) {
        Tarjeta card = new Tarjeta();
        String extra;

        card.setEmisor(response.get("EMI"));
        card.setFabricante(response.get("FAB"));
        card.setPrepersonalizador(response.get("PRE"));
        card.setPersonalizador(response.get("PER"));
        card.setCardNumber(response.get("CRN"));
        card.setNumChip(response.get("NUM"));
        card.setLote(response.get("LOTE"));
        card.setNumSerieLote(response.get("SNLOTE"));

        if (response.containsKey("TTARJETA")) {
            card.setTipoTarjeta(response.get("TTARJETA"));
        }

        if (response.containsKey("APPBLK")) {
            extra = response.get("APPBLK");
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
            // such as "1", marks the card as not blocked.
            card.setBloqueada(Boolean.parseBoolean(extra));
        }

        if (response.containsKey("NOW")) {
            // Pattern dd-MM-yyyy, for example "07-11-2023", gives day 7 of month 11. Text that
            // cannot be parsed stores null instead of failing the whole card.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            try {
                card.setNow(sdf.parse(response.get("NOW")));
            } catch (ParseException e) {
                card.setNow(null);
            }
        }
        if (response.containsKey("FIV")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            try {
                card.setFechaInicioValidez(sdf.parse(response.get("FIV")));
            } catch (ParseException e) {
                card.setFechaInicioValidez(null);
            }
        }

        if (response.containsKey("FFV")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            try {
                card.setFechaFinalValidez(sdf.parse(response.get("FFV")));
            } catch (ParseException e) {
                card.setFechaFinalValidez(null);
            }
        }

        if (response.containsKey("GR")) {
            card.setColectivoGrupo(response.get("GR"));
        }

        // Reads client state that BitWriter.execute sets when its response carried these keys. A
        // null value leaves the card field unset.
        if (BitApiClient.getInstance().getSerialHsm() != null) {
            card.setSerialHsm(BitApiClient.getInstance().getSerialHsm());
        }
        if (BitApiClient.getInstance().getSalCounter() != null) {
            card.setSalCounter(BitApiClient.getInstance().getSalCounter());
        }

        return card;
    }

    /**
     * Counts up from 1 while "P{i}N" exists, so the first missing index ends the list. For
     * example, P1N and P3N without P2N yield one profile. If P1N is absent, the list is empty. ID
     * and both dates are optional for each profile.
     */
    public final List<Perfil> parseProfiles(HashMap<String, String> response) {
        List<Perfil> perfiles = new ArrayList<>();
        Perfil profile;
        int i = 1;
        while (response.containsKey("P" + i + "N")) {
            profile = new Perfil();
            if (response.containsKey("P" + i + "ID")) {
                profile.setCode(response.get("P" + i + "ID"));
            }
            profile.setNombre(response.get("P" + i + "N"));

            if (response.containsKey("P" + i + "FI")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    profile.setFechaValidezInicio(sdf.parse(response.get("P" + i + "FI")));
                } catch (ParseException e) {
                    profile.setFechaValidezInicio(null);
                }
            }

            if (response.containsKey("P" + i + "FF")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    profile.setFechaValidezFinal(sdf.parse(response.get("P" + i + "FF")));
                } catch (ParseException e) {
                    profile.setFechaValidezFinal(null);
                }
            }

            perfiles.add(profile);

            i++;
        }
        return perfiles;
    }

    /**
     * Uses the same numbering as parseProfiles, with "T{i}N" as the key that ends the loop. Name,
     * profile and FEDT index are copied for each title even when absent, and so may be null.
     */
    public final List<Titulo> parseTitles(HashMap<String, String> response) {
        List<Titulo> titulos = new ArrayList<>();
        Titulo title;
        int i = 1;
        while (response.containsKey("T" + i + "N")) {
            title = new Titulo();
            title.setNombreTitulo(response.get("T" + i + "N"));
            title.setPerfilTitulo(response.get("T" + i + "P"));
            title.setFedtIndex(response.get("T" + i + "FEDTIndex"));

            if (response.containsKey("T" + i + "ID")) {
                title.setIdTitulo(response.get("T" + i + "ID"));
            }
            if (response.containsKey("T" + i + "VC")) {
                // Only all-digit text is parsed, so values such as "-1" or "1.5" leave the
                // available trip count unset instead of throwing.
                if (TextUtils.isDigitsOnly(response.get("T" + i + "VC"))) {
                    title.setViajesDisponibles(Integer.parseInt(response.get("T" + i + "VC")));
                }
            }

            // The VC dates belong to the load ("Carga") fields, and the VR dates further down
            // belong to the reload ("Recarga") fields. Each one is parsed the same way, with null
            // on bad text.
            if (response.containsKey("T" + i + "VCFI")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaInicioCarga(sdf.parse(response.get("T" + i + "VCFI")));
                } catch (ParseException e) {
                    title.setFechaInicioCarga(null);
                }
            }
            if (response.containsKey("T" + i + "VCFF")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaFinCarga(sdf.parse(response.get("T" + i + "VCFF")));
                } catch (ParseException e) {
                    title.setFechaFinCarga(null);
                }
            }
            if (response.containsKey("T" + i + "CFPU")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaPrimerUsoCarga(sdf.parse(response.get("T" + i + "CFPU")));
                } catch (ParseException e) {
                    title.setFechaPrimerUsoCarga(null);
                }
            }
            if (response.containsKey("T" + i + "CFPV")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaTopeValidacionCarga(sdf.parse(response.get("T" + i + "CFPV")));
                } catch (ParseException e) {
                    title.setFechaTopeValidacionCarga(null);
                }
            }

            if (response.containsKey("T" + i + "VRFI")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaInicioRecarga(sdf.parse(response.get("T" + i + "VRFI")));
                } catch (ParseException e) {
                    title.setFechaInicioRecarga(null);
                }
            }
            if (response.containsKey("T" + i + "VRFF")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaFinRecarga(sdf.parse(response.get("T" + i + "VRFF")));
                } catch (ParseException e) {
                    title.setFechaFinRecarga(null);
                }
            }
            if (response.containsKey("T" + i + "RFPU")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaPrimerUsoRecarga(sdf.parse(response.get("T" + i + "RFPU")));
                } catch (ParseException e) {
                    title.setFechaPrimerUsoRecarga(null);
                }
            }

            if (response.containsKey("T" + i + "RFPV")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    title.setFechaTopeValidacionRecarga(sdf.parse(response.get("T" + i + "RFPV")));
                } catch (ParseException e) {
                    title.setFechaTopeValidacionRecarga(null);
                }
            }

            if (response.containsKey("T" + i + "Ahorro")) {
                if (response.get("T" + i + "Ahorro") != null) {
                    // Float.parseFloat is not guarded here, so a non-numeric value throws
                    // NumberFormatException out of parseCard.
                    title.setAhorro(Float.parseFloat((response.get("T" + i + "Ahorro"))));
                }
            }
            if (response.containsKey("T" + i + "AhorroCO2")) {
                if (response.get("T" + i + "AhorroCO2") != null) {
                    title.setAhorroCO2(Float.parseFloat((response.get("T" + i + "AhorroCO2"))));
                }
            }

            // Warnings are read from un-numbered keys, so every title in the response gets the
            // same list. A count of 2 reads WarningMsg_0 and WarningMsg_1, and a missing entry
            // adds null.
            title.setWarningMessages(new ArrayList<String>());
            if (response.containsKey("NumWarningMsg")) {
                title.setNumWarnings(Integer.parseInt(response.get("NumWarningMsg")));
                for (int j = 0; j < title.getNumWarnings(); j++) {
                    title.getWarningMessages().add(response.get("WarningMsg_" + j));
                }
            }

            if (response.containsKey("T" + i + "BLK")) {
                // Same parsing rule as the card's blocked flag: only "true" in any letter case
                // counts as blocked.
                title.setBloqueado(Boolean.parseBoolean(response.get("T" + i + "BLK")));
            }
            if (response.containsKey("T" + i + "COULDLOCK")) {
                title.setAllowBloqueoDesb(Boolean.parseBoolean(response.get("T" + i + "COULDLOCK")));
            }

            // Up to four operators are added in OP1 to OP4 order. Absent keys are skipped, so OP1
            // and OP3 give a list of two with no gap.
            title.setOperadores(new ArrayList<String>());
            if (response.containsKey("T" + i + "OP1")) {
                title.getOperadores().add(response.get("T" + i + "OP1"));
            }
            if (response.containsKey("T" + i + "OP2")) {
                title.getOperadores().add(response.get("T" + i + "OP2"));
            }
            if (response.containsKey("T" + i + "OP3")) {
                title.getOperadores().add(response.get("T" + i + "OP3"));
            }
            if (response.containsKey("T" + i + "OP4")) {
                title.getOperadores().add(response.get("T" + i + "OP4"));
            }

            // The time is parsed with a date-and-time pattern, and only when LASTVALPOINT is not
            // "0". A missing LASTVALPOINT gives null, which TextUtils.equals does not treat as
            // "0", so the time is still parsed.
            if (response.containsKey("T" + i + "LASTVALTIME") && !TextUtils.equals(response.get("T" + i + "LASTVALPOINT"), "0")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                try {
                    title.setFechaUltimaValidacion(sdf.parse(response.get("T" + i + "LASTVALTIME")));
                } catch (ParseException e) {
                    title.setFechaUltimaValidacion(null);
                }
            }
            // A point of "0" is treated as "no previous validation" and leaves both the point and,
            // above, the time unset.
            if (response.containsKey("T" + i + "LASTVALPOINT") && !TextUtils.equals(response.get("T" + i + "LASTVALPOINT"), "0")) {
                title.setLastValPoint(response.get("T" + i + "LASTVALPOINT"));
            }
            if (response.containsKey("T" + i + "LASTUSERQTYINSP")) {
                if (response.get("T" + i + "LASTUSERQTYINSP") != null) {
                    // Parsed without a digit check, unlike the trip count, so non-numeric text
                    // throws NumberFormatException.
                    title.setNumViajeros(Integer.parseInt(response.get("T" + i + "LASTUSERQTYINSP")));
                }
            }

            titulos.add(title);
            i++;
        }
        return titulos;
    }

    /**
     * Returns null when the response is null or has no status key. Otherwise the base card is
     * built first, and then its profile and title lists are attached from the same map.
     */
    public final Tarjeta parseCard(HashMap<String, String> response) {
        Tarjeta card = null;

        if (response != null) {
            if (response.containsKey(StatusCode.STATUS.getCode())) {
                card = buildCard(response);

                card.setPerfiles(parseProfiles(response));

                card.setTitulos(parseTitles(response));
            }
        }
        return card;
    }
}
