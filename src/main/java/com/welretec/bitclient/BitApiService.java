/*
 * Declares a Retrofit service whose GET methods each return the raw response body as a
 * Call<String>, leaving parsing to callers. The session cookie and the Authorization token are
 * passed in on every call as headers rather than held by the service, and no method sends a
 * request body.
 */
package com.welretec.bitclient;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface BitApiService {

    @GET("Inspeccion")
    Call<String> inspect(@Header("Cookie") String cookie, @Header("Authorization") String token, @QueryMap HashMap<String, String> parameters);

    /**
     * Same Inspeccion path as inspect; respuestaTarjeta is appended next to the map entries, and
     * Retrofit leaves it out of the URL when it is null.
     */
    @GET("Inspeccion")
    Call<String> inspectWithResponse(@Header("Cookie") String cookie, @Header("Authorization") String token, @Query("respuestaTarjeta") String response, @QueryMap HashMap<String, String> parameters);

    @GET("InspeccionManual")
    Call<String> manualInspection(@Header("Cookie") String cookie, @Header("Authorization") String token, @QueryMap HashMap<String, String> parameters);

    @GET("Bloqueo")
    Call<String> blockCard(@Header("Cookie") String cookie, @Header("Authorization") String token, @Query("Accion") String action, @Query("respuestaTarjeta") String response, @Query("Identificador") String identifier);

    /**
     * Same Bloqueo path as blockCard, but without respuestaTarjeta.
     */
    @GET("Bloqueo")
    Call<String> blockCardById(@Header("Cookie") String cookie, @Header("Authorization") String token, @Query("Accion") String action, @Query("Identificador") String identifier);

    /**
     * Sends only the cookie header, with no Authorization token.
     */
    @GET("GeneraComando")
    Call<String> sendCommandResponse(@Header("Cookie") String cookie, @Query("respuesta") String response);

    /**
     * The primitive boolean is always sent, as true or false, unlike the String queries.
     */
    @GET("GeneraComando")
    Call<String> generateInspectionCommand(@Header("Authorization") String auth, @Header("Cookie") String cookie, @Query("tdSalePoint") String salePoint, @Query("OpInspeccion") boolean opInspeccion);

    @GET("MuestraSaldo")
    Call<String> getBalance(@Header("Cookie") String cookie);

    /**
     * Takes only the Authorization header, with no Cookie.
     */
    @GET("CheckLNManual")
    Call<String> checkLnManual(@Header("Authorization") String token, @Query("cardOrderNumber") String cardOrderNumber, @Query("OrderNumber") String orderNumber, @Query("desfireSerial") String desfireSerial);
}
