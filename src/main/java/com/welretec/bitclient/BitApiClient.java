/*
 * Holds one shared Retrofit client for the backend and wraps each remote call as a blocking
 * request whose plain-text reply body is parsed into a key/value map. Each call method builds a
 * service proxy from the shared Retrofit object, attaches the current session cookie where the
 * service takes one, and runs the request on the calling thread. It returns the parsed map, or
 * null when the request throws an I/O error or has no body. The session cookie is captured from
 * the first sendInspectionCommand reply, and storing it restarts the expiry clock from the SDK's
 * configured session time. NFC readers and async tasks drive multi-step card exchanges by feeding
 * card answers back through these methods.
 */
package com.welretec.bitclient;

import android.text.TextUtils;

import com.zaltetro.bitsdk.ZaltetroBITSDK;
import com.zaltetro.bitsdk.pojo.InspeccionRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BitApiClient {

    //Instance
    public static BitApiClient instance;
    //Retrofit
    public Retrofit retrofit = null;
    //Endpoint
    public String baseUrl = ZaltetroBITSDK.getInstance().getUrl();
    //SAL counter
    public String salCounter;
    //HSM serial
    public String serialHsm;
    //Session
    public String sessionCookie = null;
    /**
     * Epoch milliseconds after which isSessionExpired reports true; clearSession sets it to zero,
     * so a cleared session always reads as expired.
     */
    public long sessionExpiry;


    //Singleton
    public static synchronized void initInstance() {
        // The null check runs under the class lock, so concurrent first calls that reach here
        // create only one client.
        if (null == instance) {
            instance = new BitApiClient();
        }
    }

    /**
     * Creates the shared client lazily on first use. The base URL is read from the SDK while the
     * client is being built, so the SDK must already hold its URL before this first call.
     */
    public static BitApiClient getInstance() {
        if (null == instance) {
            initInstance();
        }
        return instance;
    }

    public BitApiClient() {
        // Connect and read timeouts are both 15 seconds, so each blocking call below can hold its
        // thread for up to that long in each phase.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(
                15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS);

        // Connections may use TLS with the broad compatibility cipher set or plain HTTP, matching
        // whatever scheme the base URL has.
        List<ConnectionSpec> spec = Arrays.asList(ConnectionSpec.COMPATIBLE_TLS,ConnectionSpec.CLEARTEXT);
        builder.connectionSpecs(spec);
        // At BODY level the logger writes full headers and bodies, including the bearer token and
        // the cookie, and it is added only when debugging is enabled.
        if (DebugConfig.debugEnabled) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }

        // The scalars converter makes every call return the raw reply body as a String, which
        // parseResponse then splits into keys and values.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(builder.build())
                .build();
    }

    /**
     * A null input gives null, and text with no key=value line gives an empty map. A repeated key
     * keeps its last value.
     */
    public final HashMap<String, String> parseResponse(String response) {
        HashMap<String, String> responseMap = null;
        if (response != null) {
            responseMap = new HashMap<>();
            // Each match is an optional line break, a key with no newline, '=' or '.', whose last
            // character must not be a space, then '=' with optional spaces, then the rest of the
            // line as the value. For example "A = 1\nB=x=y" gives A→"1" and B→"x=y". In "p.q=2"
            // the key is "q", and a line such as "K=" with nothing after '=' is skipped.
            final Pattern pattern = Pattern.compile("(?:\\r|\\n)? *([^\\n=\\.]+)(?<=\\S) *= *(.+)");
            final Matcher matcher = pattern.matcher(response);
            while (matcher.find()) {
                responseMap.put(matcher.group(1), matcher.group(2));
            }
        }
        return responseMap;
    }

    /**
     * First step of an inspection exchange; each later step goes through inspectWithResponse with
     * the card's answer.
     */
    public HashMap<String, String> inspect(String token, InspeccionRequest request) {
        return inspectWithCommand(token, request, null);
    }

    public final HashMap<String, String> inspectWithCommand(final String token, final InspeccionRequest request, final String cardResponse) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call;
        // A null cardResponse selects the initial inspect endpoint; otherwise the card's hex
        // answer is sent to continue the exchange.
        if (cardResponse == null) {
            call = api.inspect(getSessionCookie(), "Bearer " + token, request.getMap());
        } else {
            call = api.inspectWithResponse(getSessionCookie(), "Bearer " + token, cardResponse, request.getMap());
        }

        HashMap<String, String> result;
        try {
            // execute blocks the calling thread, so callers must run this off the Android main
            // thread, as the async tasks here do.
            Response<String> execute = call.execute();
            // Retrofit leaves the body null for a non-success HTTP status, so parseResponse then
            // returns null, the same as for an I/O failure.
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Starts a card block by identifier. Unlike the inspection calls, the token is passed as
     * given, without a Bearer prefix.
     */
    public HashMap<String, String> blockCardById(final String token, final String action, final String identifier) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call = api.blockCardById(getSessionCookie(), token, action, identifier);

        HashMap<String, String> result;
        try {
            Response<String> execute = call.execute();
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Continues a block exchange: each round resends the same action and identifier together with
     * the card's answer.
     */
    public HashMap<String, String> blockCard(final String token, final String action, final String cardResponse, final String identifier) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call = api.blockCard(getSessionCookie(), token, action, cardResponse, identifier);

        HashMap<String, String> result;
        try {
            Response<String> execute = call.execute();
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Opens the command exchange, and it is the only method here that captures a session cookie.
     */
    public HashMap<String, String> sendInspectionCommand(String token, String salePoint, boolean opInspeccion) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        String authorization = token;
        // An empty or null token is passed unchanged, so no Bearer value is built from it.
        if (!TextUtils.isEmpty(token)) {
            authorization = "Bearer " + token;
        }
        Call<String> call = api.generateInspectionCommand(authorization, getSessionCookie(), salePoint, opInspeccion);

        HashMap<String, String> result = null;
        try {
            Response<String> execute = call.execute();
            // The cookie is taken from the first reply only and kept until clearSession, and
            // storing it also restarts the expiry clock. If the reply has no Set-Cookie header,
            // null is stored and the next call tries again.
            if (sessionCookie == null) {
                setSessionCookie(execute.headers().get("Set-Cookie"));
            }
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException ignore) {
        }
        return result;
    }

    /**
     * After this reset, isSessionExpired is true and the next sendInspectionCommand captures a
     * fresh cookie.
     */
    public void clearSession() {
        sessionCookie = null;
        serialHsm = null;
        salCounter = null;
        sessionExpiry = 0;
    }

    /**
     * Continues the exchange opened by sendInspectionCommand and carries no token, only the
     * session cookie and the card's answer.
     */
    public HashMap<String, String> sendCommandResponse(String response) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call = api.sendCommandResponse(getSessionCookie(), response);

        HashMap<String, String> result;
        try {
            Response<String> execute = call.execute();
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * One-shot inspection with no card round trips, used by InspectionTask.
     */
    public HashMap<String, String> manualInspect(String token, InspeccionRequest request) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call = api.manualInspection(getSessionCookie(), "Bearer " + token, request.getMap());

        HashMap<String, String> result;
        try {
            Response<String> execute = call.execute();
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Called once per card round trip with the card's hex answer, which must be non-null to reach
     * the continue endpoint.
     */
    public HashMap<String, String> inspectWithResponse(final String token, final InspeccionRequest request, final String cardResponse) {
        return inspectWithCommand(token, request, cardResponse);
    }

    /**
     * Sends the token as given, with no Bearer prefix and no session cookie. desfireSerial may be
     * null because CheckBlackListTask does not check it.
     */
    public HashMap<String, String> checkBlackList(String token, String cardOrderNumber, String orderNumber, String desfireSerial) {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call = api.checkLnManual(token, cardOrderNumber, orderNumber, desfireSerial);

        HashMap<String, String> result;
        try {
            Response<String> execute = call.execute();
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    //Retrofit object
    public final Retrofit getRetrofit() {
        return retrofit;
    }

    //Getter salCounter
    public String getSalCounter() {
        return salCounter;
    }

    //Setter salCounter
    public void setSalCounter(String salCounter) {
        this.salCounter = salCounter;
    }

    //Getter serialHsm
    public String getSerialHsm() {
        return serialHsm;
    }

    //Setter serialHsm
    public void setSerialHsm(String serialHsm) {
        this.serialHsm = serialHsm;
    }

    //Getter session ID
    public final String getSessionCookie() {
        return sessionCookie;
    }

    //Setter session ID
    public void setSessionCookie(String sessionCookie) {
        // Every store pushes sessionExpiry forward, even a store of null.
        this.sessionCookie = sessionCookie;
        renewSession();
    }

    /**
     * Call only after a cookie is stored, because the matcher needs a non-null cookie.
     * "JSESSIONID=AB12; Path=/" gives "AB12". A cookie that does not start that way is returned
     * whole, with any "JSESSIONID=" text removed.
     */
    public String getSessionId() {
        final Pattern pattern = Pattern.compile("^(JSESSIONID=)([A-Z0-9]+)(.*)");
        final Matcher matcher = pattern.matcher(this.sessionCookie);
        return matcher.find() && matcher.groupCount() >= 2 ? matcher.group(2) : sessionCookie.replace("JSESSIONID=", "");
    }

    public boolean isSessionExpired() {
        // True once the current time reaches sessionExpiry, including exactly at that instant.
        return Calendar.getInstance().getTimeInMillis() >= sessionExpiry;
    }

    public void renewSession() {
        // The SDK session time is counted in minutes: a value of 5 puts the expiry 300000 ms from
        // now.
        sessionExpiry = Calendar.getInstance().getTimeInMillis() + ZaltetroBITSDK.getInstance().getSessionTime() * 60000L;
    }

    /**
     * Sends only the session cookie, with no token.
     */
    public HashMap<String, String> fetchBalance() {
        Retrofit retrofit = getRetrofit();
        BitApiService api = retrofit.create(BitApiService.class);
        Call<String> call = api.getBalance(getSessionCookie());

        HashMap<String, String> result;
        try {
            Response<String> execute = call.execute();
            String body = execute.body();
            result = parseResponse(body);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
