/*
 * Pairs each status constant with a code string and a Spanish message; the first three carry
 * key-like codes with empty messages.
 */
package com.welretec.bitclient;

public enum StatusCode {
    STATUS("STATUS", ""),
    ERR_DESC_IFACE("ErrDescriptionIface", ""),
    ERR_DESC_OP("ErrDescriptionOp", ""),
    STATUS_OK("00", "Operación realizada correctamente"),
    STATUS_OKINCONS("01", "Tarjeta BIT contiene alguna inconsistencia"),
    STATUS_SESSION_INVALID("A0", "La sesión no existe o es inválida"),
    STATUS_TOKEN_EMPTY("A1", "Token de acceso no proporcionado"),
    STATUS_PENDING("AF", "El Proceso se ha interrumpido."),
    STATUS_ERR_LOG("EF", "Error lógico. Interfaz / operacio\u0301n"),
    STATUS_ERR_OTP("FD", "OTP no suministrado"),
    STATUS_KO("FF", "error no controlado");

    /**
     * These fields are public and not final, so assigning code or message changes it for every
     * user of that constant, because each constant is one shared instance.
     */
    public String code;
    public String message;

    StatusCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
