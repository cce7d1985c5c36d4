package com.zaltetro.bitsdk;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131886122;
        public static final int sdk_err = 2131886473;
        public static final int sdk_err_intent = 2131886474;
        public static final int sdk_err_not_init = 2131886475;
        public static final int sgl_bitsdk_insp_numViajeros = 2131886479;
        public static final int sgl_bitsdk_insp_zonaTarifa = 2131886480;
        public static final int sgl_rytsdk_err_001 = 2131886481;
        public static final int sgl_rytsdk_err_002 = 2131886482;
        public static final int sgl_rytsdk_err_003 = 2131886483;
    }
}
