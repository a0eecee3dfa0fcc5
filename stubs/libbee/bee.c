/*
 * Stand-in for libbee, the SDK's native library, which can't be had here.
 *
 * Every native method of com.melvetro.BeeJNI hands its call, with the BeeJNI object first, to
 * the static method of the same name in the Java class standin.LibBee (stubs/java), which does
 * the work. No logic lives here. Built by the Maven build into target/native/libbee.so.
 */
#include <jni.h>

#define LIBBEE "standin/LibBee"
#define SELF "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

static jclass libbee(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, LIBBEE);
    *method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return *method ? cls : NULL;
}

/* Forwards to LibBee.NAME(self, args...) and returns what it returns. */
#define FORWARD(JTYPE, CALL, NAME, SIG, PARAMS, ARGS)                                   \
    JNIEXPORT JTYPE JNICALL Java_com_melvetro_BeeJNI_##NAME(JNIEnv *env, jobject self PARAMS) \
    {                                                                                   \
        jmethodID method;                                                               \
        jclass cls = libbee(env, #NAME, SIG, &method);                                  \
        if (cls == NULL)                                                                \
            return 0;                                                                   \
        return (JTYPE)(*env)->CALL(env, cls, method, self ARGS);               \
    }

/* P(a, b) puts ", a, b" after the BeeJNI object in a parameter or argument list. */
#define P(...) , __VA_ARGS__

FORWARD(jint, CallStaticIntMethod, init, "(" SELF ")I", , )
FORWARD(jint, CallStaticIntMethod, setCloudServerUrl, "(" SELF STR ")I", P(jstring url), P(url))
FORWARD(jint, CallStaticIntMethod, setService, "(" SELF STR STR ")I", P(jstring apiKey, jstring apiSecret), P(apiKey, apiSecret))
FORWARD(jint, CallStaticIntMethod, setMobileInfo, "(" SELF STR STR ")I", P(jstring deviceId, jstring appId), P(deviceId, appId))
FORWARD(jint, CallStaticIntMethod, setTimeZone, "(" SELF "I)I", P(jint zone), P(zone))
FORWARD(jstring, CallStaticObjectMethod, getVersion, "(" SELF ")" STR, , )
FORWARD(jstring, CallStaticObjectMethod, getUid, "(" SELF ")" STR, , )
FORWARD(jstring, CallStaticObjectMethod, getToken, "(" SELF ")" STR, , )
FORWARD(jint, CallStaticIntMethod, getMqttStatus, "(" SELF ")I", , )
FORWARD(jstring, CallStaticObjectMethod, getDescription, "(" SELF "I)" STR, P(jint code), P(code))
FORWARD(jstring, CallStaticObjectMethod, loginIdPw, "(" SELF STR STR ")" STR, P(jstring id, jstring pw), P(id, pw))
FORWARD(jstring, CallStaticObjectMethod, socialLogin, "(" SELF STR STR STR STR ")" STR,
        P(jstring type, jstring id, jstring oauth, jstring expired), P(type, id, oauth, expired))
FORWARD(jint, CallStaticIntMethod, logout, "(" SELF ")I", , )
FORWARD(jint, CallStaticIntMethod, ssdpEnable, "(" SELF "I)I", P(jint enable), P(enable))
FORWARD(jint, CallStaticIntMethod, ssdpDebug, "(" SELF "I)I", P(jint enable), P(enable))
FORWARD(jint, CallStaticIntMethod, ssdpSetPort, "(" SELF "I)I", P(jint port), P(port))
FORWARD(jint, CallStaticIntMethod, ssdpSetProfile, "(" SELF STR ")I", P(jstring profile), P(profile))
FORWARD(jint, CallStaticIntMethod, ssdpSetSearchTarget, "(" SELF STR ")I", P(jstring target), P(target))
FORWARD(jstring, CallStaticObjectMethod, getPeerJsonArrayInCurrentLAN, "(" SELF ")" STR, , )
FORWARD(jstring, CallStaticObjectMethod, getConnectedClientJsonArray, "(" SELF ")" STR, , )
FORWARD(jint, CallStaticIntMethod, localConnect, "(" SELF STR ")I", P(jstring peer), P(peer))
FORWARD(jint, CallStaticIntMethod, remoteConnect, "(" SELF STR ")I", P(jstring peer), P(peer))
FORWARD(jint, CallStaticIntMethod, disconnect, "(" SELF STR "I)I", P(jstring peer, jint cid), P(peer, cid))
FORWARD(jint, CallStaticIntMethod, sendData, "(" SELF STR "I[B)I", P(jstring peer, jint cid, jbyteArray data), P(peer, cid, data))
FORWARD(jint, CallStaticIntMethod, pushMessage, "(" SELF STR "[B)I", P(jstring peer, jbyteArray data), P(peer, data))
