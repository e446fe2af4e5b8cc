/* native-lib: the AES key and IV of the app's wire protocol (EasyAES), for SecurityHelper. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_multiplatform_helper_SecurityHelper_stringKey(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "tK7rQ2mZx9LpW4vB");
}

JNIEXPORT jstring JNICALL
Java_com_multiplatform_helper_SecurityHelper_stringRandom(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "Hd3nF8sJ1yCq6RaE");
}
