package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int ambientEnabled = 0x7f040037;
    public static final int cameraBearing = 0x7f040092;
    public static final int cameraMaxZoomPreference = 0x7f040095;
    public static final int cameraMinZoomPreference = 0x7f040096;
    public static final int cameraTargetLat = 0x7f040098;
    public static final int cameraTargetLng = 0x7f040099;
    public static final int cameraTilt = 0x7f04009a;
    public static final int cameraZoom = 0x7f04009b;
    public static final int latLngBoundsNorthEastLatitude = 0x7f040231;
    public static final int latLngBoundsNorthEastLongitude = 0x7f040232;
    public static final int latLngBoundsSouthWestLatitude = 0x7f040233;
    public static final int latLngBoundsSouthWestLongitude = 0x7f040234;
    public static final int liteMode = 0x7f04028f;
    public static final int mapType = 0x7f040293;
    public static final int uiCompass = 0x7f04049c;
    public static final int uiMapToolbar = 0x7f04049d;
    public static final int uiRotateGestures = 0x7f04049e;
    public static final int uiScrollGestures = 0x7f04049f;
    public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f0404a0;
    public static final int uiTiltGestures = 0x7f0404a1;
    public static final int uiZoomControls = 0x7f0404a2;
    public static final int uiZoomGestures = 0x7f0404a3;
    public static final int useViewLifecycle = 0x7f0404a6;
    public static final int zOrderOnTop = 0x7f0404c5;
  }

  public static final class id {
    private id() {}

    public static final int hybrid = 0x7f090167;
    public static final int none = 0x7f0901fa;
    public static final int normal = 0x7f0901fb;
    public static final int satellite = 0x7f090245;
    public static final int terrain = 0x7f0902a0;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] MapAttrs = { 0x7f040037, 0x7f040092, 0x7f040095, 0x7f040096, 0x7f040098, 0x7f040099, 0x7f04009a, 0x7f04009b , 0x7f040231, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f04028f, 0x7f040293, 0x7f04049c, 0x7f04049d, 0x7f04049e, 0x7f04049f , 0x7f0404a0, 0x7f0404a1, 0x7f0404a2, 0x7f0404a3, 0x7f0404a6, 0x7f0404c5 };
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
