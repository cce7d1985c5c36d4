/*
 * Enumerates ten operation kinds, OP_ERR first, ordinals following declaration order.
 */
package com.welretec.bitclient;

public enum OperationType {
    OP_ERR,
    LECTURA,
    UPDATE,
    CONSULTA_SALDO,
    LISTADO_TITULOS,
    COMPRA_TITULO,
    INSPECCION,
    BLOQUEO,
    CHECK_BLACK_LIST,
    VALIDACION;
}
