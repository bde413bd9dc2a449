// Stand-in for the native BrinetiaMediaPlayer library (an FFmpeg player): no decoding or rendering, it checks that the source answers and feeds the Java callbacks a gray picture.
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <errno.h>
#include <poll.h>
#include <netdb.h>
#include <sys/socket.h>

enum { PREPARED = 3, VIDEO_RENDERING_START = 1, ERROR_CONNECT = 101, ERROR_DISCONNECT = 102 };
enum { WIDTH = 640, HEIGHT = 480, FRAME_MS = 40, PCM_SAMPLES = 320, KEY_INTERVAL = 25 };

typedef struct {
    jobject weak;                 // global ref to the WeakReference handed to nativeSetup
    char url[1024];               // empty when the stream is described by an SDP
    volatile int running, playing, customAudio, encodeVideo, encodeAudio, width, height;
    int connectTimeout, started, sdp;
    long long startUs;
    pthread_t thread;
} Player;

static JavaVM *vm;
static jclass cls;
static jfieldID fContext;
static jmethodID mEvent, mPcm, mVideo, mAudio, mGet;

static Player none;                                     // stands for a released player, so late calls do nothing

static Player *get(JNIEnv *env, jobject thiz) {
    Player *p = (Player *) (intptr_t) (*env)->GetLongField(env, thiz, fContext);
    return p ? p : &none;
}

static long long nowUs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

static void post(JNIEnv *env, Player *p, int what) {
    (*env)->CallStaticVoidMethod(env, cls, mEvent, p->weak, what);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void postBytes(JNIEnv *env, Player *p, jmethodID m, const unsigned char *data, int size, jlong ts, int key) {
    jbyteArray a = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, a, 0, size, (const jbyte *) data);
    (*env)->CallStaticVoidMethod(env, cls, m, p->weak, a, ts, (jboolean) key);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteLocalRef(env, a);
}

// ---- H.264 Annex-B writer: a baseline stream of uniform gray frames (I_16x16 DC without residual, then all-skip P frames)

typedef struct { unsigned char buf[4096]; int bits; } Bits;

static void putBit(Bits *b, int v) {
    if (v) b->buf[b->bits >> 3] |= 0x80 >> (b->bits & 7);
    b->bits++;
}
static void putBits(Bits *b, unsigned v, int n) { while (n--) putBit(b, (v >> n) & 1); }
static void putUe(Bits *b, unsigned v) {
    int n = 0;
    while ((v + 1) >> (n + 1)) n++;
    putBits(b, 0, n);
    putBits(b, v + 1, n + 1);
}
static void putSe(Bits *b, int v) { putUe(b, v <= 0 ? -2 * v : 2 * v - 1); }

// Appends start code, NAL header and the RBSP (trailing bits added, emulation prevention applied).
static int nal(unsigned char *out, int header, Bits *b) {
    putBit(b, 1);
    while (b->bits & 7) putBit(b, 0);
    int n = 0, zeros = 0;
    out[n++] = 0; out[n++] = 0; out[n++] = 0; out[n++] = 1; out[n++] = header;
    for (int i = 0; i < b->bits / 8; i++) {
        if (zeros >= 2 && b->buf[i] <= 3) { out[n++] = 3; zeros = 0; }
        out[n++] = b->buf[i];
        zeros = b->buf[i] ? 0 : zeros + 1;
    }
    return n;
}

static int encodeFrame(unsigned char *out, int index) {
    int mbs = (WIDTH / 16) * (HEIGHT / 16), n = 0, frameNum = index % KEY_INTERVAL;
    Bits b;
    if (frameNum == 0) {
        memset(&b, 0, sizeof b);                        // SPS: baseline, level 3.0, POC type 2
        putBits(&b, 66, 8); putBits(&b, 0xC0, 8); putBits(&b, 30, 8);
        putUe(&b, 0); putUe(&b, 0); putUe(&b, 2); putUe(&b, 1); putBit(&b, 0);
        putUe(&b, WIDTH / 16 - 1); putUe(&b, HEIGHT / 16 - 1);
        putBit(&b, 1); putBit(&b, 1); putBit(&b, 0); putBit(&b, 0);
        n += nal(out + n, 0x67, &b);
        memset(&b, 0, sizeof b);                        // PPS: CAVLC, one slice group, no deblocking control
        putUe(&b, 0); putUe(&b, 0); putBit(&b, 0); putBit(&b, 0); putUe(&b, 0); putUe(&b, 0); putUe(&b, 0);
        putBit(&b, 0); putBits(&b, 0, 2); putSe(&b, 0); putSe(&b, 0); putSe(&b, 0);
        putBit(&b, 0); putBit(&b, 0); putBit(&b, 0);
        n += nal(out + n, 0x68, &b);
    }
    memset(&b, 0, sizeof b);
    putUe(&b, 0);                                       // first_mb_in_slice
    putUe(&b, frameNum == 0 ? 7 : 5);                   // I or P
    putUe(&b, 0);                                       // pps id
    putBits(&b, frameNum % 16, 4);                      // frame_num (log2_max_frame_num = 4)
    if (frameNum == 0) {
        putUe(&b, (index / KEY_INTERVAL) & 1);          // idr_pic_id
        putBit(&b, 0); putBit(&b, 0);                   // dec_ref_pic_marking
        putSe(&b, 0);                                   // slice_qp_delta
        for (int i = 0; i < mbs; i++) {                 // I_16x16_2_0_0, chroma DC, qp delta 0, empty DC block
            putUe(&b, 3); putUe(&b, 0); putSe(&b, 0); putBit(&b, 1);
        }
        return n + nal(out + n, 0x65, &b);
    }
    putBit(&b, 0); putBit(&b, 0); putBit(&b, 0);        // no override, no list modification, sliding window
    putSe(&b, 0);
    putUe(&b, mbs);                                     // every macroblock skipped
    return n + nal(out + n, 0x41, &b);
}

// ---- source check: a TCP connect to the url's host and port; an SDP source (UDP) is taken as it is

static int openSource(Player *p) {
    char host[256] = "", port[16] = "554";
    const char *s = strstr(p->url, "://");
    if (!s) return -1;
    if (!strncmp(p->url, "http:", 5)) strcpy(port, "80");
    if (!strncmp(p->url, "https:", 6)) strcpy(port, "443");
    s += 3;
    const char *end = s + strcspn(s, "/?#");
    const char *at = memchr(s, '@', end - s);
    if (at) s = at + 1;
    const char *colon = memchr(s, ':', end - s);
    int hl = (int) ((colon ? colon : end) - s);
    if (hl <= 0 || hl >= (int) sizeof host) return -1;
    memcpy(host, s, hl);
    if (colon && end - colon - 1 > 0 && end - colon - 1 < (int) sizeof port) {
        memcpy(port, colon + 1, end - colon - 1);
        port[end - colon - 1] = 0;
    }
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai)) return -1;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    if (r < 0 && errno != EINPROGRESS) { close(fd); return -1; }
    for (int waited = 0; r < 0 && p->running && waited < p->connectTimeout; waited += 100) {
        struct pollfd pfd = {fd, POLLOUT, 0};
        if (poll(&pfd, 1, 100) > 0) {
            int err = 0;
            socklen_t len = sizeof err;
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
            if (err) break;
            r = 0;
        }
    }
    if (r < 0) { close(fd); return -1; }
    return fd;
}

// True while the peer keeps the connection open (anything it sends is read and dropped).
static int sourceAlive(int fd) {
    char scratch[2048];
    ssize_t r = recv(fd, scratch, sizeof scratch, MSG_DONTWAIT);
    return r > 0 || (r < 0 && (errno == EAGAIN || errno == EWOULDBLOCK));
}

static void *run(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    int fd = p->sdp ? -2 : openSource(p);
    if (fd == -1) {
        if (p->running) post(env, p, ERROR_CONNECT);
        (*vm)->DetachCurrentThread(vm);
        return NULL;
    }
    p->width = WIDTH;
    p->height = HEIGHT;
    post(env, p, PREPARED);
    unsigned char frame[8192];
    static const short silence[PCM_SAMPLES];
    unsigned char alaw[PCM_SAMPLES];
    memset(alaw, 0xD5, sizeof alaw);                    // A-law silence
    int announced = 0, index = 0;
    long long next = nowUs();
    while (p->running) {
        jobject self = (*env)->CallObjectMethod(env, p->weak, mGet);
        if (!self) break;                               // the Java player is gone without release()
        (*env)->DeleteLocalRef(env, self);
        if (fd >= 0 && !sourceAlive(fd)) { post(env, p, ERROR_DISCONNECT); break; }
        if (p->playing) {
            if (!announced) { announced = 1; p->startUs = nowUs(); post(env, p, VIDEO_RENDERING_START); }
            jlong ts = nowUs() - p->startUs;
            if (p->customAudio) {
                jshortArray a = (*env)->NewShortArray(env, PCM_SAMPLES);
                (*env)->SetShortArrayRegion(env, a, 0, PCM_SAMPLES, silence);
                (*env)->CallStaticVoidMethod(env, cls, mPcm, p->weak, a);
                if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
                (*env)->DeleteLocalRef(env, a);
            }
            if (p->encodeVideo) {
                int key = index % KEY_INTERVAL == 0;
                postBytes(env, p, mVideo, frame, encodeFrame(frame, index++), ts, key);
            }
            if (p->encodeAudio) postBytes(env, p, mAudio, alaw, PCM_SAMPLES, ts, 1);
        }
        next += FRAME_MS * 1000;
        long long wait = next - nowUs();
        if (wait > 0) usleep((useconds_t) wait);
    }
    if (fd >= 0) close(fd);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void startThread(Player *p) {
    if (p->started || p == &none) return;
    p->started = p->running = 1;
    pthread_create(&p->thread, NULL, run, p);
}

static void stopThread(Player *p) {
    if (!p->started) return;
    p->running = 0;
    pthread_join(p->thread, NULL);
    p->started = p->playing = 0;
}

static void setString(JNIEnv *env, char *dst, jstring s) {
    dst[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    strncat(dst, c, 1023);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

#define M(ret, name) JNIEXPORT ret JNICALL Java_ru_brinetia_bewardmediaplayer_BrinetiaMediaPlayer_##name

M(void, nativeInit)(JNIEnv *env, jclass c) {
    (*env)->GetJavaVM(env, &vm);
    cls = (*env)->NewGlobalRef(env, c);
    fContext = (*env)->GetFieldID(env, c, "mNativeContext", "J");
    mEvent = (*env)->GetStaticMethodID(env, c, "postEventFromNative", "(Ljava/lang/Object;I)V");
    mPcm = (*env)->GetStaticMethodID(env, c, "postEventSendFromNative", "(Ljava/lang/Object;[S)V");
    mVideo = (*env)->GetStaticMethodID(env, c, "postEventSendVideoEncodeFrameFromNative", "(Ljava/lang/Object;[BJZ)V");
    mAudio = (*env)->GetStaticMethodID(env, c, "postEventSendAudioEncodeFrameFromNative", "(Ljava/lang/Object;[BJZ)V");
    mGet = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/ref/Reference"), "get", "()Ljava/lang/Object;");
}

M(void, nativeSetup)(JNIEnv *env, jobject thiz, jobject weak) {
    Player *p = calloc(1, sizeof(Player));
    p->weak = (*env)->NewGlobalRef(env, weak);
    p->connectTimeout = 6000;
    (*env)->SetLongField(env, thiz, fContext, (jlong) (intptr_t) p);
}

M(void, nativeRelease)(JNIEnv *env, jobject thiz) {
    Player *p = get(env, thiz);
    if (p == &none) return;
    stopThread(p);
    (*env)->DeleteGlobalRef(env, p->weak);
    free(p);
    (*env)->SetLongField(env, thiz, fContext, 0);
}

M(void, setUrl)(JNIEnv *env, jobject thiz, jstring url) { get(env, thiz)->sdp = 0; setString(env, get(env, thiz)->url, url); }
M(void, setUrlWithHeaders)(JNIEnv *env, jobject thiz, jstring url, jobject headers) { get(env, thiz)->sdp = 0; setString(env, get(env, thiz)->url, url); }
M(void, setSdp)(JNIEnv *env, jobject thiz, jstring sdp) { get(env, thiz)->sdp = sdp != NULL; }
M(void, setUserAgent)(JNIEnv *env, jobject thiz, jstring ua) {}
M(void, setSurface)(JNIEnv *env, jobject thiz, jobject surface) {}
M(void, setConnectTimeout)(JNIEnv *env, jobject thiz, jint t) { get(env, thiz)->connectTimeout = t; }
M(void, setReciveTimeout)(JNIEnv *env, jobject thiz, jint t) {}
M(void, setBufferLength)(JNIEnv *env, jobject thiz, jint size) {}
M(void, setPrimaryProtocol)(JNIEnv *env, jobject thiz, jint protocol) {}
M(void, prepare)(JNIEnv *env, jobject thiz) { startThread(get(env, thiz)); }
M(void, play)(JNIEnv *env, jobject thiz) { Player *p = get(env, thiz); p->playing = 1; startThread(p); }
M(void, pause)(JNIEnv *env, jobject thiz) { get(env, thiz)->playing = 0; }
M(void, stop)(JNIEnv *env, jobject thiz) { stopThread(get(env, thiz)); }
M(void, seek)(JNIEnv *env, jobject thiz, jlong position) {}
M(jlong, getDuration)(JNIEnv *env, jobject thiz) { return 0; }
M(jlong, getCurrentPosition)(JNIEnv *env, jobject thiz) { Player *p = get(env, thiz); return p->startUs ? nowUs() - p->startUs : 0; }
M(jstring, getVideoStreamFormat)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "h264"); }
M(jint, getVideoWidth)(JNIEnv *env, jobject thiz) { return get(env, thiz)->width; }
M(jint, getVideoHeight)(JNIEnv *env, jobject thiz) { return get(env, thiz)->height; }
M(jboolean, setMute)(JNIEnv *env, jobject thiz, jboolean mute) { return JNI_TRUE; }
M(jboolean, setVolume)(JNIEnv *env, jobject thiz, jint volume) { return JNI_TRUE; }
M(void, setCustomAudioProcession)(JNIEnv *env, jobject thiz) { get(env, thiz)->customAudio = 1; }
M(void, setEncodeVideoProcession)(JNIEnv *env, jobject thiz, jboolean on) { get(env, thiz)->encodeVideo = on; }
M(void, setEncodeAudioProcession)(JNIEnv *env, jobject thiz, jboolean on) { get(env, thiz)->encodeAudio = on; }

// One int a pixel: alpha in the lowest byte, then red, green, blue; the same gray the frames carry. Null before the stream answers.
M(jintArray, nativeGetSnapshot)(JNIEnv *env, jobject thiz, jint w, jint h) {
    Player *p = get(env, thiz);
    if (!p->width || w <= 0 || h <= 0) return NULL;
    jintArray a = (*env)->NewIntArray(env, w * h);
    jint *px = (*env)->GetIntArrayElements(env, a, NULL);
    for (int i = 0; i < w * h; i++) px[i] = (jint) 0x808080FF;
    (*env)->ReleaseIntArrayElements(env, a, px, 0);
    return a;
}
