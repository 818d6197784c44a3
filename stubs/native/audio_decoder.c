/*
 * Stand-in for the device's audio player library behind
 * com.hihonor.torrinia.torrinia.media.decoder.audio.NativeAudioDecoder (built here as
 * libjniNativeAudioDecoder; the code names no library). The device's library decodes AAC and plays
 * it through the audio output; it is in no registry, and a sound device is not rebuilt. This one is
 * a player without a speaker: it checks the stream's AAC configuration, consumes the packets
 * written to it and keeps the playback position as an output would, in real time, bounded by the
 * audio it has been given.
 * - setup(activity): one player per NativeAudioDecoder; activity logs each packet to stderr.
 * - createStreamingMediaPlayer(rate, channels, csd0): true when csd0 (AudioSpecificConfig) is AAC
 *   with that rate and channel count; a frame is 1024 samples (960 when the config says so).
 * - write(PesPacket): the packet's timestamp (getTimestampUs) extends the audio held, to the end of
 *   its frame; playback starts with the first packet.
 * - getPositionUs: microseconds played since the first packet, less the video latency given by
 *   updateVideoLatency; it stops at the end of the audio held (underrun) and goes on with more.
 * - seek: skips to the end of the audio held (drops what waits); slow: plays one frame later.
 * - shutdown: the player is gone; the calls above then do nothing (position -1).
 */
#include <jni.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define JNI(name) Java_com_hihonor_torrinia_torrinia_media_decoder_audio_NativeAudioDecoder_##name

struct player {
    jweak owner;
    struct player *next;
    int created;
    int log;
    long long frame_us;
    long long first_pts_us;
    long long held_us;      /* end of the audio written, from the first packet */
    long long played_us;
    long long clock_ns;     /* when played_us was last brought up to date; 0 before playback */
    long long latency_us;
    long long packets;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct player *players;

static const int aac_rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                                12000, 11025, 8000, 7350};

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* The player of this object, or NULL; call with lock held. */
static struct player *find(JNIEnv *env, jobject self)
{
    for (struct player *p = players; p != NULL; p = p->next) {
        if ((*env)->IsSameObject(env, p->owner, self)) {
            return p;
        }
    }
    return NULL;
}

/* Drops the players of objects already collected without a shutdown; call with lock held. */
static void sweep(JNIEnv *env)
{
    for (struct player **link = &players; *link != NULL;) {
        struct player *p = *link;
        if ((*env)->IsSameObject(env, p->owner, NULL)) {
            *link = p->next;
            (*env)->DeleteWeakGlobalRef(env, p->owner);
            free(p);
        } else {
            link = &p->next;
        }
    }
}

/* Plays on up to now: real time passes, but no further than the audio held. */
static void advance(struct player *p)
{
    if (p->clock_ns == 0) {
        return;
    }
    long long now = now_ns();
    p->played_us += (now - p->clock_ns) / 1000;
    p->clock_ns = now;
    if (p->played_us > p->held_us) {
        p->played_us = p->held_us;
    }
}

JNIEXPORT void JNICALL JNI(setup)(JNIEnv *env, jobject self, jboolean activity)
{
    pthread_mutex_lock(&lock);
    sweep(env);
    struct player *p = find(env, self);
    if (p == NULL && (p = calloc(1, sizeof(*p))) != NULL) {
        p->owner = (*env)->NewWeakGlobalRef(env, self);
        p->next = players;
        players = p;
    }
    if (p != NULL) {
        p->log = activity;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL JNI(createStreamingMediaPlayer)(JNIEnv *env, jobject self, jint rate,
                                                          jint channels, jbyteArray csd0)
{
    jbyte config[2];
    if (csd0 == NULL || (*env)->GetArrayLength(env, csd0) < 2) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, csd0, 0, 2, config);
    int object_type = (config[0] & 0xff) >> 3;
    int rate_index = ((config[0] & 0x07) << 1) | ((config[1] & 0xff) >> 7);
    int channel_config = (config[1] >> 3) & 0x0f;
    int short_frames = (config[1] >> 2) & 0x01;
    /* AAC Main, LC, SSR or LTP, with a listed rate */
    if (object_type < 1 || object_type > 4 || rate_index > 12 || aac_rates[rate_index] != rate
        || channel_config == 0 || channel_config != channels) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    struct player *p = find(env, self);
    if (p != NULL) {
        p->created = 1;
        p->frame_us = (short_frames ? 960LL : 1024LL) * 1000000 / rate;
        p->first_pts_us = -1;
        p->held_us = p->played_us = p->clock_ns = p->latency_us = p->packets = 0;
    }
    pthread_mutex_unlock(&lock);
    return p != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI(write)(JNIEnv *env, jobject self, jobject packet)
{
    if (packet == NULL) {
        return;
    }
    jclass type = (*env)->GetObjectClass(env, packet);
    jmethodID get_data = (*env)->GetMethodID(env, type, "getData", "()[B");
    jmethodID get_pts = (*env)->GetMethodID(env, type, "getTimestampUs", "()J");
    if (get_data == NULL || get_pts == NULL) {
        return;
    }
    jbyteArray data = (*env)->CallObjectMethod(env, packet, get_data);
    jlong pts = (*env)->CallLongMethod(env, packet, get_pts);
    if ((*env)->ExceptionCheck(env) || data == NULL || (*env)->GetArrayLength(env, data) == 0) {
        return;
    }
    pthread_mutex_lock(&lock);
    struct player *p = find(env, self);
    if (p != NULL && p->created) {
        advance(p);
        if (p->first_pts_us < 0) {
            p->first_pts_us = pts;
            p->clock_ns = now_ns();
        }
        long long end = pts - p->first_pts_us + p->frame_us;
        if (end > p->held_us) {
            p->held_us = end;
        }
        p->packets++;
        if (p->log) {
            fprintf(stderr, "NativeAudioDecoder: packet %lld pts %lld us, held %lld us, played %lld us\n",
                    p->packets, (long long) pts, p->held_us, p->played_us);
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL JNI(getPositionUs)(JNIEnv *env, jobject self)
{
    long long position = -1;
    pthread_mutex_lock(&lock);
    struct player *p = find(env, self);
    if (p != NULL && p->created) {
        advance(p);
        position = p->played_us > p->latency_us ? p->played_us - p->latency_us : 0;
    }
    pthread_mutex_unlock(&lock);
    return position;
}

JNIEXPORT void JNICALL JNI(seek)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct player *p = find(env, self);
    if (p != NULL && p->created) {
        advance(p);
        p->played_us = p->held_us;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(slow)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct player *p = find(env, self);
    if (p != NULL && p->created) {
        advance(p);
        p->played_us = p->played_us > p->frame_us ? p->played_us - p->frame_us : 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(updateVideoLatency)(JNIEnv *env, jobject self, jlong latency_us)
{
    pthread_mutex_lock(&lock);
    struct player *p = find(env, self);
    if (p != NULL && latency_us >= 0) {
        p->latency_us = latency_us;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(shutdown)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    for (struct player **link = &players; *link != NULL; link = &(*link)->next) {
        if ((*env)->IsSameObject(env, (*link)->owner, self)) {
            struct player *p = *link;
            *link = p->next;
            (*env)->DeleteWeakGlobalRef(env, p->owner);
            free(p);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}
