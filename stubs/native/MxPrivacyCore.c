/* Stand-in for the game's native library MxPrivacyCore (a host of this project): implements
 * NetworkRequest's native OnResponseReceived by printing what it was given on one line. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_calranor_privacycore_NetworkRequest_OnResponseReceived(
    JNIEnv *env, jobject self, jlong callback, jlong state, jint responseCode, jstring data, jobjectArray headers)
{
    const char *body = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    printf("MxPrivacyCore OnResponseReceived: callback=%lld state=%lld responseCode=%d headers=%d data=%s\n",
           (long long) callback, (long long) state, (int) responseCode,
           headers ? (int) (*env)->GetArrayLength(env, headers) : 0, body ? body : "(null)");
    fflush(stdout);
    if (body) (*env)->ReleaseStringUTFChars(env, data, body);
}
