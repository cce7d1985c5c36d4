/*
 * Declares the Retrofit interface for the inspection backend and a factory that builds a client
 * for it. Each endpoint is a JSON POST that returns an unexecuted Call, so the caller chooses
 * execute or enqueue. All endpoints except makeLogin send an Authorization value supplied by the
 * caller. The factory picks one of two OkHttp clients from a build flag and attaches it to
 * Retrofit with string and Gson converters.
 */
package com.zaltetro.crtm.inspeccion.services

import com.zaltetro.crtm.inspeccion.BuildConfig
import com.zaltetro.crtm.inspeccion.services.model.LicenseRequest
import com.zaltetro.crtm.inspeccion.services.model.LicenseResponse
import com.zaltetro.crtm.inspeccion.services.model.LinesRequest
import com.zaltetro.crtm.inspeccion.services.model.LinesResponse
import com.zaltetro.crtm.inspeccion.services.model.LoginRequest
import com.zaltetro.crtm.inspeccion.services.model.LoginResponse
import com.zaltetro.crtm.inspeccion.services.model.LogoutResponse
import com.zaltetro.crtm.inspeccion.services.model.RegisterRequest
import com.zaltetro.crtm.inspeccion.services.model.RegisterResponse
import com.zaltetro.crtm.inspeccion.services.model.StopsRequest
import com.zaltetro.crtm.inspeccion.services.model.StopsResponse

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface CrtmApiService {

    /**
     * Paths are relative, so each resolves against the base URL set in create.
     */
    @POST("topologia/paradas/")
    @Headers("Content-Type: application/json")
    fun getStops(@Header("Authorization") authorization: String,@Body stopsRequest: StopsRequest) : Call<StopsResponse>

    @POST("topologia/lineas/")
    @Headers("Content-Type: application/json")
    fun getLines(@Header("Authorization") authorization: String,@Body licenseRequest: LinesRequest) : Call<LinesResponse>

    @POST("topologia/concesiones/")
    @Headers("Content-Type: application/json")
    fun getLicenses(@Header("Authorization") authorization: String, @Body licenseRequest: LicenseRequest) : Call<LicenseResponse>

    @POST("login")
    @Headers("Content-Type: application/json")
    fun makeLogin(@Body loginRequest: LoginRequest) : Call<LoginResponse>

    /**
     * The body is a plain String, so the scalars converter sends it as raw text rather than a
     * JSON-quoted string.
     */
    @POST("logout/")
    @Headers("Content-Type: application/json")
    fun makeLogout(@Header("Authorization") authorization: String,@Body ajpPayload: String) : Call<LogoutResponse>

    @POST("register/")
    @Headers("Content-Type: application/json")
    fun register(@Header("Authorization") authorization: String,@Body registerRequest: RegisterRequest): Call<RegisterResponse>


    companion object Factory {
        // Each call builds a new OkHttpClient, so repeated calls do not share a connection pool.
        fun create(): CrtmApiService {

            // Debug builds log full request/response bodies and also allow cleartext connections
            val okHttpClient = if (BuildConfig.ENABLE_OKHTTP_DEBUG_LEVEL) {
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                // Level BODY would otherwise print header values, so the Authorization token is
                // masked in the log.
                loggingInterceptor.redactHeader("Authorization")

                // With CLEARTEXT in the list, both https and http base URLs connect. Read and
                // connect timeouts are 40 seconds, and the write timeout keeps OkHttp's default.
                OkHttpClient.Builder()
                    .connectionSpecs(
                        listOf(
                            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .allEnabledCipherSuites().allEnabledTlsVersions().build(),
                            ConnectionSpec.CLEARTEXT
                        )
                    )
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(40000, TimeUnit.MILLISECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build()
            } else {
                // CLEARTEXT is absent, so an http endpoint is refused. Only TLS connections are
                // made, using every cipher suite and version the platform enables.
                OkHttpClient.Builder()
                    .connectionSpecs(
                        listOf(
                            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .allEnabledCipherSuites().allEnabledTlsVersions().build()
                        )
                    )
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()
            }

            // Retrofit requires the base URL to end with a slash. Scalars comes before Gson
            // because Retrofit uses the first converter that accepts a type, and Gson accepts
            // every type, String included.
            return Retrofit.Builder()
                .baseUrl(BuildConfig.INSPECTION_ENDPOINT)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(CrtmApiService::class.java)
        }
    }
}
