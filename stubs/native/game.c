/*
 * Stand-in for the game's native library (the cocos2d-x C++ game), loaded by GameInstance with
 * System.loadLibrary("game"). It implements every native method that the Java code calls, keeps
 * each call with its arguments in order (NativeCalls.takeCalls gives them to a test or a run),
 * and answers getters from the environment variable named after the getter (empty or 0 when
 * unset). No game logic.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t used = 0, cap = 0;

static void append(const char *s) {
    size_t n = strlen(s);
    if (used + n + 1 > cap) {
        cap = (used + n + 1) * 2;
        calls = realloc(calls, cap);
    }
    memcpy(calls + used, s, n + 1);
    used += n;
}

/* Records "name(arg)" as one line; arg may be NULL for no argument. */
static void record(JNIEnv *env, const char *name, jstring jarg, const char *arg) {
    const char *s = jarg ? (*env)->GetStringUTFChars(env, jarg, NULL) : NULL;
    pthread_mutex_lock(&lock);
    append(name);
    append("(");
    if (s) append(s);
    if (arg) append(arg);
    append(")\n");
    pthread_mutex_unlock(&lock);
    if (s) (*env)->ReleaseStringUTFChars(env, jarg, s);
}

static jstring env_string(JNIEnv *env, const char *name) {
    const char *v = getenv(name);
    return (*env)->NewStringUTF(env, v ? v : "");
}

static jint env_int(const char *name) {
    const char *v = getenv(name);
    return v ? atoi(v) : 0;
}

JNIEXPORT jstring JNICALL Java_com_sylelor_nativestub_NativeCalls_takeCalls(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring r = (*env)->NewStringUTF(env, calls ? calls : "");
    used = 0;
    if (calls) calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return r;
}

/* com.sylelor.GSSylelorSDK */
JNIEXPORT jstring JNICALL Java_com_sylelor_GSSylelorSDK_getOnResumeJSON(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.getOnResumeJSON", NULL, NULL);
    return env_string(env, "getOnResumeJSON");
}
JNIEXPORT jstring JNICALL Java_com_sylelor_GSSylelorSDK_getOnPauseJSON(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.getOnPauseJSON", NULL, NULL);
    return env_string(env, "getOnPauseJSON");
}
JNIEXPORT void JNICALL Java_com_sylelor_GSSylelorSDK_sendRetrievePaymentSocket(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.sendRetrievePaymentSocket", NULL, NULL);
}
JNIEXPORT jstring JNICALL Java_com_sylelor_GSSylelorSDK_getEventsBeforePurchase(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.getEventsBeforePurchase", NULL, NULL);
    return env_string(env, "getEventsBeforePurchase");
}
JNIEXPORT jstring JNICALL Java_com_sylelor_GSSylelorSDK_getEventsTriggerPurchase(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.getEventsTriggerPurchase", NULL, NULL);
    return env_string(env, "getEventsTriggerPurchase");
}
JNIEXPORT jint JNICALL Java_com_sylelor_GSSylelorSDK_getLevel(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.getLevel", NULL, NULL);
    return env_int("getLevel");
}
JNIEXPORT jint JNICALL Java_com_sylelor_GSSylelorSDK_getDecisionDuration(JNIEnv *env, jclass c) {
    record(env, "GSSylelorSDK.getDecisionDuration", NULL, NULL);
    return env_int("getDecisionDuration");
}

/* com.sylelor.GSIronSource */
JNIEXPORT void JNICALL Java_com_sylelor_GSIronSource_ironSourceCallback(JNIEnv *env, jclass c, jint type, jint code) {
    char buf[32];
    snprintf(buf, sizeof buf, "%d,%d", (int) type, (int) code);
    record(env, "GSIronSource.ironSourceCallback", NULL, buf);
}

/* com.sylelor.GSFacebook */
JNIEXPORT void JNICALL Java_com_sylelor_GSFacebook_facebookDidLogin(JNIEnv *env, jclass c) {
    record(env, "GSFacebook.facebookDidLogin", NULL, NULL);
}

/* com.sylelor.GSDeviceInfo */
JNIEXPORT void JNICALL Java_com_sylelor_GSDeviceInfo_clearNotifyID(JNIEnv *env, jclass c) {
    record(env, "GSDeviceInfo.clearNotifyID", NULL, NULL);
}

/* com.sylelor.teenpatti.GameInstance */
JNIEXPORT void JNICALL Java_com_sylelor_teenpatti_GameInstance_setNeedRefreshLobby(JNIEnv *env, jclass c, jint v) {
    char buf[16];
    snprintf(buf, sizeof buf, "%d", (int) v);
    record(env, "GameInstance.setNeedRefreshLobby", NULL, buf);
}

/* com.sylelor.teenpatti.Data.ProfileData */
JNIEXPORT void JNICALL Java_com_sylelor_teenpatti_Data_ProfileData_postNotificationMessage(JNIEnv *env, jclass c, jstring name) {
    record(env, "ProfileData.postNotificationMessage", name, NULL);
}
JNIEXPORT void JNICALL Java_com_sylelor_teenpatti_Data_ProfileData_postNotificationMessageWithValue(JNIEnv *env, jclass c, jstring name, jstring value) {
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    size_t n = strlen(v) + 2;
    char *buf = malloc(n);
    snprintf(buf, n, ",%s", v);
    record(env, "ProfileData.postNotificationMessageWithValue", name, buf);
    free(buf);
    (*env)->ReleaseStringUTFChars(env, value, v);
}
JNIEXPORT jstring JNICALL Java_com_sylelor_teenpatti_Data_ProfileData_getSessionKey(JNIEnv *env, jclass c) {
    record(env, "ProfileData.getSessionKey", NULL, NULL);
    return env_string(env, "getSessionKey");
}
JNIEXPORT void JNICALL Java_com_sylelor_teenpatti_Data_ProfileData_goQuickPlay(JNIEnv *env, jclass c) {
    record(env, "ProfileData.goQuickPlay", NULL, NULL);
}
JNIEXPORT void JNICALL Java_com_sylelor_teenpatti_Data_ProfileData_setTMoney(JNIEnv *env, jclass c, jlong v) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", (long long) v);
    record(env, "ProfileData.setTMoney", NULL, buf);
}

/* com.sylelor.teenpatti.Communication.DataProcess */
JNIEXPORT void JNICALL Java_com_sylelor_teenpatti_Communication_DataProcess_sendString(JNIEnv *env, jclass c, jstring s) {
    record(env, "DataProcess.sendString", s, NULL);
}

/* com.sylelor.sdk.GSDataClientNative */
JNIEXPORT void JNICALL Java_com_sylelor_sdk_GSDataClientNative_setPurchase(JNIEnv *env, jclass c, jstring s) {
    record(env, "GSDataClientNative.setPurchase", s, NULL);
}
