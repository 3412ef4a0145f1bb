/*
 * Stand-in for the launcher's native-lib, which no registry serves. MainActivity loads it and
 * calls unzip_G(); here unzip_G returns an empty string. The Maven build compiles it with gcc.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_ru_gardaro_ravelauncher_activity_MainActivity_unzip_1G(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}
