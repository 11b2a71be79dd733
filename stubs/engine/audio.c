/*
 * Stand-in for the device's native PTT engine: the audio natives of libNDMAudio
 * (MDTAudioSystem, AudioSettings). There is no real audio; every call answers harmlessly.
 * MDTAudioSystem's iExchange data natives ride the engine's calls and are in engine.c.
 */
#include <jni.h>

#define MDT(name) Java_com_motorola_ptt_frameworks_audio_MDTAudioSystem_##name

JNIEXPORT void JNICALL MDT(init)(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jint JNICALL MDT(getInitialTxSlot)(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL MDT(getInitialRxSlot)(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL MDT(recordedDataReady)(JNIEnv *env, jobject obj, jshortArray data, jint frame)
{
    return 0;
}

JNIEXPORT jint JNICALL MDT(waitJitterPacketsOut)(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_motorola_ptt_frameworks_audio_AudioSettings_nativeInit(JNIEnv *env,
        jobject obj)
{
}
