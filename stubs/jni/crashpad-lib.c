/*
 * Stand-in for the app's native Crashpad client library (libcrashpad-lib.so): its source is not in
 * the tree and no registry serves it. A crash reporter belongs to the device, so this one starts no
 * handler process and writes no minidumps; it answers the call SproutCrashManager makes at start
 * so the app runs on a JVM host. The build compiles it with gcc into target/native.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_liulishuo_sprout_crashpad_SproutCrashManager_initializeCrashpad(
        JNIEnv *env, jobject self, jstring handler_path, jstring crash_dump_path) {
    (void) env; (void) self; (void) handler_path; (void) crash_dump_path;
    return JNI_TRUE;
}
