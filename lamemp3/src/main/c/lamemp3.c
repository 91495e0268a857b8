/*
 * libMingjuliLameMp3: the native methods of com.welnerel.lamemp3.LameEncoder over libmp3lame.
 * One encoder per process; initLame replaces it. Input is mono, so the same buffer is given as
 * the left and the right channel.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_welnerel_lamemp3_LameEncoder_initLame(JNIEnv *env, jobject obj,
        jint inSampleRate, jint outSampleRate, jint outBitrate, jint quality) {
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_num_channels(lame, 1);
    lame_set_mode(lame, MONO);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

/* Returns the bytes written to mp3buf, and 0 rather than an error code, since they are written. */
JNIEXPORT jint JNICALL Java_com_welnerel_lamemp3_LameEncoder_encode(JNIEnv *env, jobject obj,
        jshortArray buffer, jint samples, jbyteArray mp3buf) {
    if (lame == NULL || samples <= 0) {
        return 0;
    }
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_buffer(lame, pcm, pcm, samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return written < 0 ? 0 : written;
}

JNIEXPORT jint JNICALL Java_com_welnerel_lamemp3_LameEncoder_flush(JNIEnv *env, jobject obj,
        jbyteArray mp3buf) {
    if (lame == NULL) {
        return 0;
    }
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_flush(lame, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return written < 0 ? 0 : written;
}

JNIEXPORT void JNICALL Java_com_welnerel_lamemp3_LameEncoder_close(JNIEnv *env, jobject obj) {
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
