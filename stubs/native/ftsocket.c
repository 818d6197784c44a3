/*
 * Stand-in for the device's VTP socket library, libjniFtSocketSink, which backs
 * com.hihonor.torrinia.torrinia.media.receiver.FtSocket. The device's library runs VTP over its own
 * FillP stack and is in no registry; this one gives the same calls, with the meanings VtpReceiver
 * gives them, over the machine's TCP stack: a VTP socket is a TCP socket, and a source reaches the
 * sink's VTP port with a plain TCP connection and sends the same [length u32][RTP packet] frames.
 * - startVtp / stopVtp / stopVtpBlocked: start and stop the service; sockets are made only while it
 *   runs, and stopping shuts down every socket of this library still open.
 * - ftSocket, bind (port 0: the stack picks one), getLocalPort, listen, accept (blocks), close:
 *   0 or a socket id on success, -1 on failure.
 * - setIpTos(socket, tos): VtpReceiver passes the socket first (the Java declaration names the two
 *   the other way round).
 * - recv(socket, n, timeoutMs): up to n bytes, waiting for all n unless the peer closes; timeout 0
 *   waits for ever, and an expired timeout gives an empty array; null on error or end of stream.
 * - getRttFromFillp: the connection's smoothed round-trip time in ms; getRecvLossRateFromFillp: the
 *   share of received segments, in percent, that came out of order (a gap, so a loss to repair).
 */
#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <linux/tcp.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI(name) Java_com_hihonor_torrinia_torrinia_media_receiver_FtSocket_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started;
static int *open_fds;
static int open_count;
static int open_capacity;

static void track(int fd)
{
    if (open_count == open_capacity) {
        int capacity = open_capacity ? open_capacity * 2 : 16;
        int *grown = realloc(open_fds, capacity * sizeof(int));
        if (grown == NULL) {
            return;
        }
        open_fds = grown;
        open_capacity = capacity;
    }
    open_fds[open_count++] = fd;
}

/* Forgets fd; returns 1 if it was a socket of this library. */
static int untrack(int fd)
{
    for (int i = 0; i < open_count; i++) {
        if (open_fds[i] == fd) {
            open_fds[i] = open_fds[--open_count];
            return 1;
        }
    }
    return 0;
}

static int is_tracked(int fd)
{
    pthread_mutex_lock(&lock);
    int found = 0;
    for (int i = 0; i < open_count && !found; i++) {
        found = open_fds[i] == fd;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

JNIEXPORT jint JNICALL JNI(startVtp)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    started = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

static void stop_service(void)
{
    pthread_mutex_lock(&lock);
    started = 0;
    /* Wakes any call still blocked on a socket; each owner still closes its own. */
    for (int i = 0; i < open_count; i++) {
        shutdown(open_fds[i], SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(stopVtp)(JNIEnv *env, jclass cls)
{
    stop_service();
}

JNIEXPORT void JNICALL JNI(stopVtpBlocked)(JNIEnv *env, jclass cls)
{
    stop_service();
}

JNIEXPORT jint JNICALL JNI(ftSocket)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int fd = -1;
    if (started) {
        fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (fd >= 0) {
            int on = 1;
            setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
            track(fd);
        }
    }
    pthread_mutex_unlock(&lock);
    return fd < 0 ? -1 : fd;
}

JNIEXPORT jint JNICALL JNI(bind)(JNIEnv *env, jclass cls, jint fd, jstring ip, jint port)
{
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    if (ip != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, ip, NULL);
        int ok = text != NULL && (text[0] == '\0' || inet_pton(AF_INET, text, &addr.sin_addr) == 1);
        if (text != NULL) {
            (*env)->ReleaseStringUTFChars(env, ip, text);
        }
        if (!ok) {
            return -1;
        }
    }
    if (!is_tracked(fd)) {
        return -1;
    }
    return bind(fd, (struct sockaddr *) &addr, sizeof(addr)) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(getLocalPort)(JNIEnv *env, jclass cls, jint fd)
{
    struct sockaddr_in addr;
    socklen_t len = sizeof(addr);
    if (!is_tracked(fd) || getsockname(fd, (struct sockaddr *) &addr, &len) != 0) {
        return -1;
    }
    return ntohs(addr.sin_port);
}

JNIEXPORT jint JNICALL JNI(listen)(JNIEnv *env, jclass cls, jint fd, jint backlog)
{
    if (!is_tracked(fd)) {
        return -1;
    }
    return listen(fd, backlog) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(accept)(JNIEnv *env, jclass cls, jint fd)
{
    if (!is_tracked(fd)) {
        return -1;
    }
    int client;
    do {
        client = accept4(fd, NULL, NULL, SOCK_CLOEXEC);
    } while (client < 0 && errno == EINTR);
    if (client < 0) {
        return -1;
    }
    int on = 1;
    setsockopt(client, IPPROTO_TCP, TCP_NODELAY, &on, sizeof(on));
    pthread_mutex_lock(&lock);
    track(client);
    pthread_mutex_unlock(&lock);
    return client;
}

JNIEXPORT void JNICALL JNI(setIpTos)(JNIEnv *env, jclass cls, jint fd, jint tos)
{
    if (is_tracked(fd)) {
        setsockopt(fd, IPPROTO_IP, IP_TOS, &tos, sizeof(tos));
    }
}

JNIEXPORT jbyteArray JNICALL JNI(recv)(JNIEnv *env, jclass cls, jint fd, jint size, jint timeout)
{
    if (size <= 0 || !is_tracked(fd)) {
        return NULL;
    }
    if (timeout > 0) {
        struct pollfd waiting = { .fd = fd, .events = POLLIN };
        int ready;
        do {
            ready = poll(&waiting, 1, timeout);
        } while (ready < 0 && errno == EINTR);
        if (ready < 0) {
            return NULL;
        }
        if (ready == 0) {
            return (*env)->NewByteArray(env, 0);
        }
    }
    char *buffer = malloc(size);
    if (buffer == NULL) {
        return NULL;
    }
    ssize_t got;
    do {
        got = recv(fd, buffer, size, MSG_WAITALL);
    } while (got < 0 && errno == EINTR);
    jbyteArray result = NULL;
    if (got > 0) {
        result = (*env)->NewByteArray(env, (jsize) got);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) got, (const jbyte *) buffer);
        }
    }
    free(buffer);
    return result;
}

JNIEXPORT jint JNICALL JNI(close)(JNIEnv *env, jclass cls, jint fd)
{
    pthread_mutex_lock(&lock);
    int known = untrack(fd);
    pthread_mutex_unlock(&lock);
    if (!known) {
        return -1;
    }
    /* shutdown first: on Linux a plain close leaves a blocked accept or recv waiting. */
    shutdown(fd, SHUT_RDWR);
    return close(fd) == 0 ? 0 : -1;
}

static int tcp_info_of(int fd, struct tcp_info *info)
{
    socklen_t len = sizeof(*info);
    memset(info, 0, sizeof(*info));
    return is_tracked(fd) && getsockopt(fd, IPPROTO_TCP, TCP_INFO, info, &len) == 0;
}

JNIEXPORT jint JNICALL JNI(getRttFromFillp)(JNIEnv *env, jclass cls, jint fd)
{
    struct tcp_info info;
    return tcp_info_of(fd, &info) ? (jint) (info.tcpi_rtt / 1000) : -1;
}

JNIEXPORT jint JNICALL JNI(getRecvLossRateFromFillp)(JNIEnv *env, jclass cls, jint fd)
{
    struct tcp_info info;
    if (!tcp_info_of(fd, &info)) {
        return -1;
    }
    if (info.tcpi_segs_in == 0) {
        return 0;
    }
    return (jint) ((unsigned long long) info.tcpi_rcv_ooopack * 100 / info.tcpi_segs_in);
}
