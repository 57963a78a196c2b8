/*
 * Stand-in for libTainanBus.so, the app's missing native library.
 *
 * The real library holds the operator's server URLs as hidden strings; they are not recovered
 * or guessed here. Each of MainModule's 32 `public static final native String xxx()` getters
 * instead returns the URL of the matching endpoint of the stand-in server (stubs/server,
 * standin.server.BusServer): base + a path named for this stand-in.
 *
 * Getters that callers pass to String.format carry exactly the %s their callers give, in the
 * callers' order (see the table below). Getters whose callers append a query (marquee,
 * billboard) or use the URL as is (version, the POST calls) return a plain URL. The getters no
 * caller formats yet (timetable, operations, control areas, smart waiting, bus location) have
 * argument lists chosen here and documented in BusServer.java.
 *
 * The base address comes from the Java system property `tainanbus.server`, else the
 * environment variable TAINANBUS_SERVER, else http://127.0.0.1:8089. A trailing '/' is dropped.
 * In format strings a '%' in the base is doubled so that String.format leaves it alone.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux TainanBus.c -o libTainanBus.so
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_BASE "http://127.0.0.1:8089"

/* Copies the base address into buf (size n): property, then environment, then default. */
static void base_url(JNIEnv *env, char *buf, size_t n) {
    const char *src = NULL;
    jstring val = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys) {
        jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring key = (*env)->NewStringUTF(env, "tainanbus.server");
        if (gp && key) val = (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, key);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
    } else if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    const char *prop = val ? (*env)->GetStringUTFChars(env, val, NULL) : NULL;
    if (prop && *prop) src = prop;
    else if (getenv("TAINANBUS_SERVER") && *getenv("TAINANBUS_SERVER")) src = getenv("TAINANBUS_SERVER");
    else src = DEFAULT_BASE;
    strncpy(buf, src, n - 1);
    buf[n - 1] = 0;
    if (prop) (*env)->ReleaseStringUTFChars(env, val, prop);
    size_t len = strlen(buf);
    while (len > 0 && buf[len - 1] == '/') buf[--len] = 0;
}

/* Returns base + path; when fmt is set, '%' in the base becomes "%%". */
static jstring make_url(JNIEnv *env, const char *path, int fmt) {
    char base[1024], out[4096];
    base_url(env, base, sizeof base);
    size_t o = 0;
    for (const char *p = base; *p && o < sizeof out - 3; p++) {
        if (fmt && *p == '%') out[o++] = '%';
        out[o++] = *p;
    }
    out[o] = 0;
    strncat(out, path, sizeof out - o - 1);
    return (*env)->NewStringUTF(env, out);
}

#define GETTER(name, path, fmt) \
    JNIEXPORT jstring JNICALL Java_tms_tw_governmentcase_TainanBus_MainModule_##name(JNIEnv *env, jclass cls) { \
        (void) cls; return make_url(env, path, fmt); }

/* ---- formatted by their callers: (args in the callers' order) ---- */
/* (language) RouteSelect, Fare_Inquiries, TaxiBus; request 1 */
GETTER(AllRouteselectFromJNI, "/api/AllRoute?lang=%s", 1)
/* (pathId, language) MyOrderHistory/MyOrderFavorite POST api 2 (and RealTimeRoute) */
GETTER(GoAndBackWithTimeURL_1v3_1FromJNI, "/api/GoAndBackWithTime?id=%s&lang=%s", 1)
/* (token, deviceId, routeId, stopId, goBack, start, end, minutes, isOpen, week, action) request 3 */
GETTER(SetAlertURLFromJNI, "/api/SetAlert?token=%s&device=%s&routeId=%s&stopId=%s&goBack=%s&start=%s&end=%s&minutes=%s&isOpen=%s&week=%s&action=%s", 1)
/* (deviceId, language) request 4 */
GETTER(GetAlertURLFromJNI, "/api/GetAlert?device=%s&lang=%s", 1)
/* (routeIds, stopIds, goBacks, language), comma lists; request 5 */
GETTER(GetFavoriteURLFromJNI, "/api/FavoriteEstimate?routeIds=%s&stopIds=%s&goBacks=%s&lang=%s", 1)
/* (deviceId, token, status, language) request 6 */
GETTER(GcmURLFromJNI, "/api/PushStatus?device=%s&token=%s&status=%s&lang=%s", 1)
/* (routeId, language) request 7 */
GETTER(RouteStopURLFromJNI, "/api/RouteStop?id=%s&lang=%s", 1)
/* (routeId, fromStopName, toStopName, language) request 8 */
GETTER(FareURLFromJNI, "/api/Fare?id=%s&from=%s&to=%s&lang=%s", 1)
/* (stopId, language) request 9 */
GETTER(GetPathFromStopIdURLFromJNI, "/api/StopRoutes?stopId=%s&lang=%s", 1)
/* (startLat, startLon, endLat, endLon, language) request 10 */
GETTER(GetPlanResultURLFromJNI, "/api/TripPlan?sLat=%s&sLon=%s&eLat=%s&eLon=%s&lang=%s", 1)
/* (lon, lat, distance in metres, language) request 11 */
GETTER(NearByStopURLFromJNI, "/api/NearStop?lon=%s&lat=%s&distance=%s&lang=%s", 1)
/* (idname, source) request 13; same endpoint as the beacon service's literal BeaconJson.jsp */
GETTER(GetHistoricalURLFromJNI, "/OMS/jsp/BeaconJson.jsp?IDName=%s&source=%s", 1)
/* (keyword, language) request 14 */
GETTER(FindStopRequestFromJNI, "/api/FindPlace?kw=%s&lang=%s", 1)
/* (language) Fare_Inquiries WebView: an HTML page */
GETTER(FareInformationURLFromJNI, "/api/FareInformation?lang=%s", 1)
/* not formatted by any caller yet; argument lists chosen here (see BusServer.java) */
GETTER(TimeTableURLFromJNI, "/api/TimeTable?id=%s&lang=%s", 1)                 /* (routeId, language) */
GETTER(GetPathTimeTableStatusJNI, "/api/TimeTableStatus?id=%s&lang=%s", 1)     /* (routeId, language) 26 */
GETTER(ControlOperationsQueryJNI, "/api/Operations?id=%s&lang=%s", 1)          /* (routeId, language) 39 */
GETTER(ControlAreaQueryJNI, "/api/ControlArea?id=%s&goBack=%s&lang=%s", 1)     /* (routeId, goBack, language) 22 */
GETTER(ControlSmartWaitingBulletinJNI, "/api/SmartWaitingBulletin?id=%s&lang=%s", 1) /* (routeId, language) 48 */
GETTER(GetSmartWaitingInfoJNI, "/api/SmartWaiting?id=%s&lang=%s", 1)          /* (routeId, language) 27 get / 28 set */
GETTER(GetBusLocationNowJNI, "/api/BusLocation?id=%s&lang=%s", 1)             /* (routeId, language) 40 */
GETTER(GetAttachBusLocationNowJNI, "/api/AttachBusLocation?id=%s&lang=%s", 1) /* (routeId, language) 402 */

/* ---- plain URLs: a query is appended, or the URL is used as is ---- */
GETTER(MarqueeURLFromJNI, "/api/Marquee", 0)                    /* + ?Lang=..&TestModel=.. (12) */
GETTER(BillboardURLFromJNI, "/api/News", 0)                     /* + ?Lang=..&Mode=..[&Kw=..] (18) */
GETTER(VersionURLFromJNI, "/api/Version", 0)                    /* GET (17) */
GETTER(GetVerifyCodeFromJNI, "/api/VerifyCode", 0)              /* POST api 19 */
GETTER(SettingUserFromJNI, "/api/SettingUser", 0)               /* POST api 20 */
GETTER(OrderTaxiFromJNI, "/api/OrderTaxi", 0)                   /* POST api 21 */
GETTER(UserReserveHistoryJNI, "/api/ReserveHistory", 0)         /* POST api 23 */
GETTER(UserReserveFavoriteInfoJNI, "/api/ReserveFavorite", 0)   /* POST api 24 */
GETTER(UserReserveFavoriteSettingJNI, "/api/ReserveFavoriteSetting", 0) /* POST api 25 */
GETTER(KpiURLFromJNI, "/api/Kpi", 0)                            /* no caller; GET or POST, counted */
