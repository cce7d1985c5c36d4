/*
 * Carries the data of one inspection as 26 public String fields, each with a plain getter and
 * setter, and turns them into a key/value map. Callers fill the fields through setters or by
 * direct assignment, in any order, and then call getMap. getMap builds a fresh HashMap on each
 * call and copies in only the non-null fields under fixed keys. No field is validated or
 * converted, so numbers, dates and times travel as the exact text supplied.
 */
package com.zaltetro.bitsdk.pojo;

import java.util.HashMap;

/**
 * There is only the default constructor, so every field starts null and an untouched instance
 * yields an empty map.
 */
public class InspeccionRequest {
    /**
     * The fields are public, so direct assignment bypasses the setters; because the setters do no
     * checks either, both routes give the same result.
     */
    public String idInspeccion;
    public String desfireSerial;
    public String numeroViajeros;
    public String zonaTarifa;
    public String timeMaxTrip;
    public String dinsTerminal;
    public String tdSalePoint;
    public String idInspector;
    /**
     * Held as text like multaPagada; getMap sends both unchanged, with no numeric parsing.
     */
    public String multaAplicada;
    public String multaPagada;
    public String accion;
    public String resultadoInspeccion;
    public String observaciones;
    public String userFirstName;
    public String userLastName1;
    public String userLastName2;
    public String userIdType;
    public String userId;
    public String userBirthDate;
    public String userResidenceAddress;
    public String userResidenceCity;
    public String fuenteDatos;
    /**
     * fechaInspeccion and horaInspeccion are separate strings with no format check, and getMap
     * emits them as two keys rather than one combined value.
     */
    public String fechaInspeccion;
    public String horaInspeccion;
    public String operationCounter;
    public String momentoPago;

    public String getAccion() {
        return accion;
    }

    public String getDesfireSerial() {
        return desfireSerial;
    }

    public String getDinsTerminal() {
        return dinsTerminal;
    }

    public String getFechaInspeccion() {
        return fechaInspeccion;
    }

    public String getFuenteDatos() {
        return fuenteDatos;
    }

    public String getHoraInspeccion() {
        return horaInspeccion;
    }

    public String getIdInspeccion() {
        return idInspeccion;
    }

    public String getIdInspector() {
        return idInspector;
    }

    /**
     * Returns {@link java.util.HashMap} with non null elements
     *
     * @return HashMap{@link HashMap}
     */
    public HashMap<String, String> getMap() {
        // A new map is built on each call, so a caller's changes to it never reach these fields,
        // and repeated calls reflect the current field values.
        HashMap<String, String> map = new HashMap<>();

        // Only null is skipped, and an empty string is still put; for example, idInspeccion = "7",
        // accion = "" and every other field null gives two entries, IdInspeccion=7 and Accion="".
        if (idInspeccion != null) {
            map.put("IdInspeccion", idInspeccion);
        }

        if (desfireSerial != null) {
            map.put("DesfireSerial", desfireSerial);
        }

        if (numeroViajeros != null) {
            map.put("NumeroViajeros", numeroViajeros);
        }

        if (zonaTarifa != null) {
            map.put("ZonaTarifa", zonaTarifa);
        }

        if (timeMaxTrip != null) {
            map.put("TimeMaxTrip", timeMaxTrip);
        }

        if (dinsTerminal != null) {
            // The key DInsTerminal differs in case from the field and getter names, so trace this
            // value by its key, not by the field name.
            map.put("DInsTerminal", dinsTerminal);
        }

        if (tdSalePoint != null) {
            // The key DSalePoint drops the leading t of tdSalePoint, and renaming the field does
            // not change the key.
            map.put("DSalePoint", tdSalePoint);
        }

        if (idInspector != null) {
            map.put("IdInspector", idInspector);
        }

        if (multaAplicada != null) {
            map.put("MultaAplicada", multaAplicada);
        }

        if (multaPagada != null) {
            map.put("MultaPagada", multaPagada);
        }

        if (accion != null) {
            map.put("Accion", accion);
        }

        if (resultadoInspeccion != null) {
            // The key is shortened to ResultadoInsp, unlike the full field name.
            map.put("ResultadoInsp", resultadoInspeccion);
        }

        if (observaciones != null) {
            map.put("Observaciones", observaciones);
        }

        if (userFirstName != null) {
            map.put("UserFirstName", userFirstName);
        }

        if (userLastName1 != null) {
            map.put("UserLastName1", userLastName1);
        }

        if (userLastName2 != null) {
            map.put("UserLastName2", userLastName2);
        }

        if (userIdType != null) {
            map.put("UserIdType", userIdType);
        }

        if (userId != null) {
            map.put("UserId", userId);
        }

        if (userBirthDate != null) {
            map.put("UserBirthDate", userBirthDate);
        }

        if (userResidenceAddress != null) {
            map.put("UserResidenceAddress", userResidenceAddress);
        }

        if (userResidenceCity != null) {
            map.put("UserResidenceCity", userResidenceCity);
        }

        if (fuenteDatos != null) {
            map.put("FuenteDatos", fuenteDatos);
        }

        if (fechaInspeccion != null) {
            map.put("FechaInspeccion", fechaInspeccion);
        }

        if (horaInspeccion != null) {
            map.put("HoraInspeccion", horaInspeccion);
        }

        if (operationCounter != null) {
            map.put("OperationCounter", operationCounter);
        }

        if (momentoPago != null) {
            map.put("MomentoPago", momentoPago);
        }
        // The result has at most 26 entries, one per field; HashMap iteration order is
        // unspecified, so the put order above means nothing to consumers.
        return map;
    }

    public String getMomentoPago() {
        return momentoPago;
    }

    public String getMultaAplicada() {
        return multaAplicada;
    }

    public String getMultaPagada() {
        return multaPagada;
    }

    public String getNumeroViajeros() {
        return numeroViajeros;
    }

    public String getObservaciones() {
        return observaciones;
    }

    /**
     * Returns the counter text as set; nothing in this class increments it, so it changes only
     * through the setter or the field.
     */
    public String getOperationCounter() {
        return operationCounter;
    }

    public String getResultadoInspeccion() {
        return resultadoInspeccion;
    }

    public String getTdSalePoint() {
        return tdSalePoint;
    }

    public String getTimeMaxTrip() {
        return timeMaxTrip;
    }

    public String getUserBirthDate() {
        return userBirthDate;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIdType() {
        return userIdType;
    }

    public String getUserLastName1() {
        return userLastName1;
    }

    public String getUserLastName2() {
        return userLastName2;
    }

    public String getUserResidenceAddress() {
        return userResidenceAddress;
    }

    public String getUserResidenceCity() {
        return userResidenceCity;
    }

    public String getZonaTarifa() {
        return zonaTarifa;
    }

    /**
     * Each setter stores its argument as given; passing null removes that field from the next
     * getMap result instead of sending an empty value.
     */
    public void setAccion(String accion) {
        this.accion = accion;
    }

    public void setDesfireSerial(String desfireSerial) {
        this.desfireSerial = desfireSerial;
    }

    /**
     * getMap sends this value under DInsTerminal.
     */
    public void setDinsTerminal(String dinsTerminal) {
        this.dinsTerminal = dinsTerminal;
    }

    public void setFechaInspeccion(String fechaInspeccion) {
        this.fechaInspeccion = fechaInspeccion;
    }

    public void setFuenteDatos(String fuenteDatos) {
        this.fuenteDatos = fuenteDatos;
    }

    public void setHoraInspeccion(String horaInspeccion) {
        this.horaInspeccion = horaInspeccion;
    }

    public void setIdInspeccion(String idInspeccion) {
        this.idInspeccion = idInspeccion;
    }

    public void setIdInspector(String idInspector) {
        this.idInspector = idInspector;
    }

    public void setMomentoPago(String momentoPago) {
        this.momentoPago = momentoPago;
    }

    public void setMultaAplicada(String multaAplicada) {
        this.multaAplicada = multaAplicada;
    }

    public void setMultaPagada(String multaPagada) {
        this.multaPagada = multaPagada;
    }

    public void setNumeroViajeros(String numeroViajeros) {
        this.numeroViajeros = numeroViajeros;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public void setOperationCounter(String operationCounter) {
        this.operationCounter = operationCounter;
    }

    /**
     * getMap sends this value under ResultadoInsp.
     */
    public void setResultadoInspeccion(String resultadoInspeccion) {
        this.resultadoInspeccion = resultadoInspeccion;
    }

    /**
     * getMap sends this value under DSalePoint, not under a key derived from this setter's name.
     */
    public void setTdSalePoint(String tdSalePoint) {
        this.tdSalePoint = tdSalePoint;
    }

    public void setTimeMaxTrip(String timeMaxTrip) {
        this.timeMaxTrip = timeMaxTrip;
    }

    public void setUserBirthDate(String userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserIdType(String userIdType) {
        this.userIdType = userIdType;
    }

    public void setUserLastName1(String userLastName1) {
        this.userLastName1 = userLastName1;
    }

    public void setUserLastName2(String userLastName2) {
        this.userLastName2 = userLastName2;
    }

    public void setUserResidenceAddress(String userResidenceAddress) {
        this.userResidenceAddress = userResidenceAddress;
    }

    public void setUserResidenceCity(String userResidenceCity) {
        this.userResidenceCity = userResidenceCity;
    }

    /**
     * Like every setter here, this overwrites any earlier value, so the last call wins.
     */
    public void setZonaTarifa(String zonaTarifa) {
        this.zonaTarifa = zonaTarifa;
    }
}
