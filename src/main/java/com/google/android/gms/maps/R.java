package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int ambientEnabled = 2130968621;
        public static final int cameraBearing = 2130968698;
        public static final int cameraMaxZoomPreference = 2130968699;
        public static final int cameraMinZoomPreference = 2130968700;
        public static final int cameraTargetLat = 2130968701;
        public static final int cameraTargetLng = 2130968702;
        public static final int cameraTilt = 2130968703;
        public static final int cameraZoom = 2130968704;
        public static final int latLngBoundsNorthEastLatitude = 2130969037;
        public static final int latLngBoundsNorthEastLongitude = 2130969038;
        public static final int latLngBoundsSouthWestLatitude = 2130969039;
        public static final int latLngBoundsSouthWestLongitude = 2130969040;
        public static final int liteMode = 2130969127;
        public static final int mapType = 2130969130;
        public static final int uiCompass = 2130969455;
        public static final int uiMapToolbar = 2130969456;
        public static final int uiRotateGestures = 2130969457;
        public static final int uiScrollGestures = 2130969458;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969459;
        public static final int uiTiltGestures = 2130969460;
        public static final int uiZoomControls = 2130969461;
        public static final int uiZoomGestures = 2130969462;
        public static final int useViewLifecycle = 2130969465;
        public static final int zOrderOnTop = 2130969490;
    }

    public static final class id {
        private id() {
        }

        public static final int hybrid = 2131362066;
        public static final int none = 2131362315;
        public static final int normal = 2131362316;
        public static final int satellite = 2131362403;
        public static final int terrain = 2131362502;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] MapAttrs = {2130968621, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130969037, 2130969038, 2130969039, 2130969040, 2130969127, 2130969130, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969465, 2130969490};
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;
    }
}
