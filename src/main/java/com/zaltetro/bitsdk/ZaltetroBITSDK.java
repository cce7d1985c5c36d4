package com.zaltetro.bitsdk;

import android.content.Intent;

import com.zaltetro.bitsdk.pojo.InspeccionRequest;
import com.zaltetro.bitsdk.task.async.callback.BloqueoCallback;
import com.zaltetro.bitsdk.task.async.callback.CheckListaNegraCallback;
import com.zaltetro.bitsdk.task.async.callback.ConsultaSaldoCallback;
import com.zaltetro.bitsdk.task.async.callback.InspeccionCallback;
import com.welretec.bitclient.BitApiClient;
import com.welretec.bitclient.BlockCardTask;
import com.welretec.bitclient.CheckBlackListTask;
import com.welretec.bitclient.NfcInspectionTask;
import com.welretec.bitclient.NfcIntentInspectionTask;
import com.welretec.bitclient.InspectionTask;
import com.welretec.bitclient.ConsultaSaldoTask;

/**
 * Process-wide entry point of the SDK. getInstance gives the shared object, and init must be
 * called before the operations that need the service URL.
 */
public class ZaltetroBITSDK {

    // Atributos
    public boolean initialized = false;
    /**
     * Minutes. It stays 0 until init runs, because init is what sets the default.
     */
    public int sessionTime;
    public String url;
    public static ZaltetroBITSDK instance;

    /**
     * Recoge la instancia para realizar las operaciones
     * @return ZaltetroBITSDK
     */
    public static ZaltetroBITSDK getInstance() {
        // The unlocked null check skips the lock once the instance exists; createInstance repeats
        // the check under the lock, so two first calls racing here still build a single object.
        if(instance==null)
            createInstance();
        return instance;
    }

    /**
     * Crea una instancia del SDK cuando se requiere, el método es "synchronized" debido a que es un singleton
     */
    public synchronized static void createInstance(){
        if(instance==null)
            instance = new ZaltetroBITSDK();
    }

    /**
     * Método para inicializar atributos de la clase
     */
    public void init(String url) {
        this.url = url;
        // Every call to init resets the session time to 5 minutes, discarding any value set
        // earlier through setSessionTime, so callers must set a custom time after init.
        this.sessionTime = 5;
        // The flag is set after url and sessionTime, and nothing here sets it back to false.
        this.initialized = true;
    }

    /**
     * Devuelve si el SDK está inicializado o no
     * @return true si el SDK está inicializado
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Métdo que devuelve la URL del servicio BIT
     * @return url del servicio
     */
    public String getUrl() {
        return url;
    }

    /**
     * Veririca si una sesión ha caducado
     * @return boolean true/false
     */
    public boolean isSessionExpired() {
        // Expiry is decided by the BitApiClient singleton; this method never reads this class's
        // sessionTime.
        return BitApiClient.getInstance().isSessionExpired();
    }

    /**
     * Método para obtener el ID de session
     * @return String que almacena el identificador de sesión
     */
    public String getSessionId() {
        return BitApiClient.getInstance().getSessionId();
    }

    /**
     * Método para establecer el tiempo de una sesión
     * @param sessionTime [minutos]
     */
    public void setSessionTime(int sessionTime) {
        // Zero or negative values are ignored and the previous time is kept: 5 after init, or 0 if
        // init has not run yet.
        if(sessionTime>0)
            this.sessionTime = sessionTime;
    }

    /**
     * Método para obtener el tiempo de caducidad de una sesión
     * @return int [min]
     */
    public int getSessionTime() {
        return sessionTime;
    }

    /**
     * Devuelve información sobre la inspección llevada a cabo del validador BIT
     * @param authToken String para la autentificación del usuario
     * @param reqInsp InspeccionRequest objeto que almacena los datos de la inspección
     * @param intent Intent proporciodado por el Validador
     * @param inspeccionCallback Devuelve datos de la inspección
     */
    public void initInspeccion(final String authToken, final InspeccionRequest reqInsp, final Intent intent, InspeccionCallback inspeccionCallback) {
        // None of the operation methods check isInitialized, so the caller has to. Each call
        // builds a new task, and results come back only through the callback.
        NfcIntentInspectionTask task = new NfcIntentInspectionTask(authToken, reqInsp, intent, inspeccionCallback);
        task.execute();
    }

    /**
     * Devuelve información sobre la inspección llevada a cabo del validador BIT iniciada desde el dispositivo
     * @param authToken String para la autentificación del usuario
     * @param reqInsp InspeccionRequest objeto que almacena los datos de la inspección
     * @param inspeccionCallback Devuelve datos de la inspección
     */
    public void initInspeccionManual(final String authToken, final InspeccionRequest reqInsp, InspeccionCallback inspeccionCallback) {
        InspectionTask task = new InspectionTask(authToken, reqInsp, inspeccionCallback);
        task.execute();
    }

    /**
     * Devuelve información sobre la inspección abierta llevada a cabo del validador BIT
     * @param authToken String para la autentificación del usuario
     * @param reqInspabierta InspeccionRequest objeto que almacena los datos de la inspección
     * @param intent Intent proporciodado por el Validador
     * @param inspeccionCallback Devuelve datos de la inspección
     */
    public void initInspeccionConfirmacion(final String authToken, final InspeccionRequest reqInspabierta, final Intent intent, InspeccionCallback inspeccionCallback) {
        // This overload passes the validator's Intent. The one below builds the same task without
        // it, for a card read on the device itself.
        NfcInspectionTask task = new NfcInspectionTask(authToken, reqInspabierta, intent, inspeccionCallback);
        task.execute();
    }

    /**
     * Devuelve información sobre la inspección abierta llevada a cabo por al pasar tarjeta por el dispositivo
     * @param authToken String para la autentificación del usuario
     * @param reqInspabierta InspeccionRequest objeto que almacena los datos de la inspección
     * @param inspeccionCallback Devuelve datos de la inspección
     */
    public void initInspeccionConfirmacion(final String authToken, final InspeccionRequest reqInspabierta, InspeccionCallback inspeccionCallback) {
        NfcInspectionTask task = new NfcInspectionTask(authToken, reqInspabierta, inspeccionCallback);
        task.execute();
    }

    /**
     * Realiza una consulta de saldo de una tarjeta válida desde el validador BIT
     * @param intent Intent proporcionado por el sistema y que contiene los datos de la tarjeta
     * @param tdSalePoint String con el punto de venta (tdSalePoint) de la inspección
     * @param authToken String que contiene el token para autentificación
     * @param consultaCallback devuelve resultado de la consulta
     */
    public void initLecturaConsultaSaldo(Intent intent, String tdSalePoint, String authToken, ConsultaSaldoCallback consultaCallback){
        ConsultaSaldoTask task = new ConsultaSaldoTask(intent, tdSalePoint, authToken, consultaCallback);
        task.execute();
    }

    /**
     * Realiza una petición de baja de tarjeta
     * @param authToken String para la autentificación del usuario
     * @param intent Intent que contiene los datos de la tarjeta
     * @param accion String con la acción (LOCK o UNLOCK)
     * @param identificador String con el identificador de la aplicación o del título
     * @param bloqueoCallback Devuelve resultado del bloqueo
     */
    public void initBloqueo(final String authToken, final Intent intent, final String accion, final String identificador, BloqueoCallback bloqueoCallback) {
        BlockCardTask task = new BlockCardTask(authToken, intent, accion, identificador, bloqueoCallback);
        task.execute();
    }

    /**
     * Consulta lista negra
     * @param authToken String para la autentificación del usuario
     * @param cardOrderNumber String con el número de orden de la tarjeta
     * @param orderNumber String con el número de orden
     * @param desfireSerial String con el número de serie DESFire de la tarjeta
     * @param listaNegraCallback Devuelve resultado de la consulta
     */
    public void initCheckListaNegra(final String authToken, final String cardOrderNumber, final String orderNumber, String desfireSerial, CheckListaNegraCallback listaNegraCallback) {
        CheckBlackListTask task = new CheckBlackListTask(authToken, cardOrderNumber, orderNumber, desfireSerial, listaNegraCallback);
        task.execute();
    }

}
