package com.zaltetro.crtm.inspeccion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltetro.crtm.inspeccion";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1700657329;
  public static final String VERSION_NAME = "1.0.1.2-123-gbbf1146";
  public static final String CRTM_API_URL = "${crtm.api.url}";
  public static final long CRTM_API_CONNECTION_TIMEOUT = 40000L;
  public static final long CRTM_API_READ_TIMEOUT = 40000L;
  public static final Boolean ENABLE_OKHTTP_DEBUG_LEVEL = ${okhttp.debug};
  public static final String INSPECTION_ENDPOINT = "${inspection.endpoint}";
}
