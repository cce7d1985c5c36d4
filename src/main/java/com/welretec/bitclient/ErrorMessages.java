/*
 * Maps each operation name to its error codes and each code to a Spanish message, filled once in a
 * static initializer when the class is first used. Each inner map belongs to one OperationType and
 * is stored under that constant's name(), so the same code, such as B0, reads differently per
 * operation. getErrorMessage walks both levels and returns the fixed text Unknown error instead of
 * null when either the operation or the code is absent.
 */
package com.welretec.bitclient;

import java.util.HashMap;

public class ErrorMessages {

    /**
     * The outer key is the OperationType name string rather than the enum itself. Inner keys are
     * stored with uppercase letters (8A, not 8a), and HashMap matching is exact, so a lowercase
     * code finds nothing.
     */
    public static HashMap<String, HashMap<String, String>> messagesByOperation = new HashMap<>();

    static {
        // Error messages for OP_ERR
        HashMap<String, String> opErr = new HashMap<>();
        // Entries 10 to 55 describe service, OTP, profile and tariff checks, and entries 80 to 8D
        // describe card validity and blacklist outcomes.
        opErr.put("10", "Servicio LAT detenido al no haberse podido leer correctamente los ficheros de configuracio\u0301n.");
        opErr.put("20", "El OTP suministrado no ha podido ser validado.");
        opErr.put("50", "No es posible aplicar el perfil turi\u0301stico infantil por no alcanzar la edad mi\u0301nima.");
        opErr.put("51", "No es posible aplicar el perfil turi\u0301stico infantil por superar la edad ma\u0301xima.");
        opErr.put("52", "No es posible aplicar el perfil turi\u0301stico infantil por superar la fecha de nacimiento el momento actual.");
        opErr.put("53", "El c\u00f3digo de tarjeta indicado no figura como disponilble para venta en el fichero ITT.");
        opErr.put("54", "La tarjeta indicada para venta no tiene bloqueada la aplicacion en el TLV70 del Feap.");
        opErr.put("55", "No existe tarifa en el fichero TLP para el titulo indicado.");
        opErr.put("80", "Operacio\u0301n incompleta no se ha lei\u0301do.");
        opErr.put("81", "Tarjeta no v\u00e1lida.");
        opErr.put("82", "Tarjeta no aut\u00e9ntica.");
        opErr.put("83", "Tarjeta con aplicacio\u0301n no activa.");
        opErr.put("84", "Tarjeta con aplicacio\u0301n caducada.");
        opErr.put("85", "La tarjeta no tiene la aplicacio\u0301n BIT.");
        opErr.put("86", "La tarjeta no tiene una aplicacio\u0301n BIT con la versi\u00f3n adecuada.");
        opErr.put("87", "La tarjeta no tiene ti\u0301tulos activos.");
        opErr.put("88", "La tarjeta esta en lista negra, operacio\u0301n no permitida.");
        opErr.put("89", "La tarjeta esta en lista negra, se bloquea la aplicacio\u0301n BIT.");
        opErr.put("8A", "La tarjeta esta en lista negra, se bloquea el t\u00edtulo 1.");
        opErr.put("8B", "La tarjeta esta en lista negra, se bloquea el t\u00edtulo 2.");
        opErr.put("8C", "La tarjeta esta en lista negra, se bloquea el t\u00edtulo 3.");
        opErr.put("8D", "La tarjeta esta en lista negra, se permite la operacio\u0301n.");
        opErr.put("A7", "La tarjeta no tiene perfiles v\u00e1lidos.");
        opErr.put("A9", "La tarjeta no tiene un perfil normal v\u00e1lido.");
        // The messages for B0 to BE only repeat their own code, so the caller gets no detail
        // beyond the code; BF has a specific message.
        opErr.put("B0", "RUF Error B0.");
        opErr.put("B1", "RUF Error B1.");
        opErr.put("B2", "RUF Error B2.");
        opErr.put("B3", "RUF Error B3.");
        opErr.put("B4", "RUF Error B4.");
        opErr.put("B5", "RUF Error B5.");
        opErr.put("B6", "RUF Error B6.");
        opErr.put("B7", "RUF Error B7.");
        opErr.put("B8", "RUF Error B8.");
        opErr.put("B9", "RUF Error B9.");
        opErr.put("BA", "RUF Error BA.");
        opErr.put("BB", "RUF Error BB.");
        opErr.put("BC", "RUF Error BC.");
        opErr.put("BD", "RUF Error BD.");
        opErr.put("BE", "RUF Error BE.");
        opErr.put("BF", "La tarjeta no tiene un colectivo v\u00e1lido.");
        // The map is stored under the enum's name(), so callers must pass that exact spelling, for
        // example OP_ERR.
        messagesByOperation.put(OperationType.OP_ERR.name(), opErr);

        // Error messages for LECTURA
        HashMap<String, String> lectura = new HashMap<>();
        // LECTURA mixes two-character codes with the four-character codes 00A0 and 00A1, so
        // passing A0 alone does not reach the JWT messages here.
        lectura.put("B0", "No se ha suministrado el dSalePoint.");
        lectura.put("B1", "No se ha suministrado la respuesta de la tarjeta.");
        lectura.put("C0", "El dSalePoint suministrado tiene una longitud incorrecta, deben ser 6 bytes.");
        lectura.put("00A0", "No se ha suministrado el token JWT en una operaci\u00f3n de inspecci\u00f3n");
        lectura.put("00A1", "No se ha podido validar el token JWT necesario para la inspecci\u00f3n");
        messagesByOperation.put(OperationType.LECTURA.name(), lectura);

        // Error messages for LISTADO_TITULOS
        HashMap<String, String> listadoTitulos = new HashMap<>();
        // B0 to B2 report a missing value and C0 to C4 a wrong length, and each message states the
        // expected size at two characters per byte.
        listadoTitulos.put("B0", "No se suministro la variable ControlDigit en una operacio\u0301n de listado esta\u0301tico sin sesio\u0301n.");
        listadoTitulos.put("B1", "No se suministro la variable GroupId en una operacio\u0301n de listado esta\u0301tico sin sesio\u0301n.");
        listadoTitulos.put("B2", "No se suministro la variable PerfilId en una operacio\u0301n de listado esta\u0301tico sin sesio\u0301n.");
        listadoTitulos.put("C0", "La variable HSalePoint posee una longitud incorrecta, debe tener 12 caracteres/6 bytes.");
        listadoTitulos.put("C1", "La variable ControlDigit posee una longitud incorrecta, debe tener 2 caracteres/1 byte.");
        listadoTitulos.put("C2", "La variable GroupId posee una longitud incorrecta, debe tener 2 caracteres/1 byte.");
        listadoTitulos.put("C3", "La variable PerfilId posee una longitud incorrecta, debe tener 2 caracteres/1 byte.");
        listadoTitulos.put("C4", "La variable LocalizadorCupon posee una longitud incorrecta, debe tener 7 caracteres.");
        messagesByOperation.put(OperationType.LISTADO_TITULOS.name(), listadoTitulos);

        // Error messages for COMPRA_TITULO
        HashMap<String, String> compraTitulo = new HashMap<>();
        // COMPRA_TITULO and UPDATE share the wording about a missing card response outside the
        // first call, but under B1 and B0 respectively, so a code alone does not identify a
        // condition across operations.
        compraTitulo.put("B0", "No se ha suministrado la variable IdTitulo con el co\u0301digo del ti\u0301tulo a cargar.");
        compraTitulo.put("B1", "No se ha suministrado la variable respuestaTarjeta y no se trata de la primera llamada para la carga.");
        compraTitulo.put("C0", "La longitud de la variable IdTitulo suministrada es erro\u0301nea, debe contener 4 caracteres/2 bytes.");
        messagesByOperation.put(OperationType.COMPRA_TITULO.name(), compraTitulo);

        // Error messages for UPDATE
        HashMap<String, String> update = new HashMap<>();
        update.put("B0", "No se ha suministrado la variable respuestaTarjeta y no se trata de la primera llamada para la carga.");
        messagesByOperation.put(OperationType.UPDATE.name(), update);

        // Error messages for INSPECCION
        HashMap<String, String> inspeccion = new HashMap<>();
        // Codes are grouped by letter: A for session state, B for missing input, C for zone, D for
        // dSalePoint, E for generic parameters and F for DesfireSerial.
        inspeccion.put("A0", "No existe la sesion indicada en el LAT.");
        inspeccion.put("A1", "Hay sesi\u00f3n pero no tenemos el objeto LAT Manager.");
        inspeccion.put("B0", "No se ha suministrado el n\u00famero de viajeros.");
        inspeccion.put("B1", "No se ha suministrado la respuesta de la tarjeta.");
        inspeccion.put("C0", "Se ha suministrado una zona a NULL.");
        inspeccion.put("C1", "Se ha suministrado una zona inv\u00e1lida.");
        inspeccion.put("D0", "No se ha suministrado el dSalePoint.");
        inspeccion.put("D1", "La longitud del campo dSalePoint es inv\u00e1lida.");
        inspeccion.put("D2", "El formato del campo dSalePoint es inv\u00e1lido.");
        inspeccion.put("E0", "No se ha suministrado un par\u00e1metro obligatorio.");
        inspeccion.put("E1", "La longitud del par\u00e1metro es incorrecta.");
        inspeccion.put("E2", "El formato del par\u00e1metro es incorrecto.");
        inspeccion.put("F1", "El campo DesfireSerial tiene una longitud incorrecta.");
        inspeccion.put("F2", "El campo  DesfireSerial tiene un formato inv\u00e1lido.");
        messagesByOperation.put(OperationType.INSPECCION.name(), inspeccion);

        // Error messages for CHECK_BLACK_LIST
        HashMap<String, String> checkBlackList = new HashMap<>();
        // Here A marks a missing value, B a wrong length, C a wrong format and D the inspector
        // JWT, which is a different letter scheme from the one INSPECCION uses.
        checkBlackList.put("A0", "No se ha suministrado la variable cardOrderNumber.");
        checkBlackList.put("A1", "No se ha suministrado la variable orderNumber.");
        checkBlackList.put("B0", "La longitud del campo cardOrderNumber no es correcta.");
        checkBlackList.put("B1", "La longitud del campo orderNumber no es correcta.");
        checkBlackList.put("C0", "El formato del campo cardOrderNumber  no es correcto.");
        checkBlackList.put("C1", "El formato del campo orderNumber  no es correcto.");
        checkBlackList.put("D0", "No se ha suministrado  el token JWT del inspector.");
        checkBlackList.put("D1", "El  token JWT suministrado no es v\u00e1lido.");
        messagesByOperation.put(OperationType.CHECK_BLACK_LIST.name(), checkBlackList);

        // Error messages for BLOQUEO
        HashMap<String, String> bloqueo = new HashMap<>();
        // BLOQUEO puts every condition in the A range, from the session lookup through the
        // identifier, action and token checks to configuration loading; A8 has no entry, so it
        // yields Unknown error.
        bloqueo.put("A0", "No existe la sesion indicada en el LAT.");
        bloqueo.put("A1", "Existe la sesion pero no el objeto LAT Manager.");
        bloqueo.put("A2", "El identificador es un valor inv\u00e1lido.");
        bloqueo.put("A3", "La acci\u00f3n enviada es un valor inv\u00e1lido.");
        bloqueo.put("A4", "No se ha suministrado el identificador.");
        bloqueo.put("A5", "No se ha suministrado la acci\u00f3n.");
        bloqueo.put("A6", "No se ha suministrado el token JWT.");
        bloqueo.put("A7", "El  token JWT suministrado no es v\u00e1lido.");
        bloqueo.put("A9", "No se ha cargado la configuraci\u00f3n del LAT correctamente.");
        messagesByOperation.put(OperationType.BLOQUEO.name(), bloqueo);

        // Error messages for VALIDACION
        HashMap<String, String> validacion = new HashMap<>();
        // These entries are inserted out of code order, but a HashMap keeps no order, so this has
        // no effect on lookup.
        validacion.put("C0", "No se ha suministrado la variable zona");
        validacion.put("C1", "La zona no es correcta o no existe");
        validacion.put("C2", "No se ha suministrado la variable l\u00ednea");
        validacion.put("B1", "No se ha suministrado la variable respuestaTarjeta y no se trata de la primera llamada");
        validacion.put("A0", "No existe la sesi\u00f3n");
        validacion.put("A1", "ERR_NO_OBJECT_IN_SESION");
        messagesByOperation.put(OperationType.VALIDACION.name(), validacion);
    }

    /**
     * For example, getErrorMessage("INSPECCION", "B0") returns the missing traveller count
     * message, getErrorMessage("LECTURA", "B0") returns the missing dSalePoint message, and
     * getErrorMessage("BLOQUEO", "A8") returns Unknown error.
     */
    public static String getErrorMessage(String operation, String errorCode) {
        // The static block stores no null key, so a null or unregistered operation fails
        // containsKey and falls through to the default rather than throwing.
        if (messagesByOperation.containsKey(operation)) {
            HashMap<String, String> errors = messagesByOperation.get(operation);
            // Checking containsKey before get keeps a missing code from producing null, and it
            // also rejects a code that is registered only under another operation.
            if (errors.containsKey(errorCode)) {
                return errors.get(errorCode);
            }
        }
        // Both paths that find nothing return this one English text, while every registered
        // message is Spanish.
        return "Unknown error";
    }
}
