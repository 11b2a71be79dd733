/*
 * Stand-in for the device's native PTT engine (the NdmClient natives of libNDMAPP).
 *
 * It plays the network: the natives only change its state and queue the network's answers;
 * tick() delivers them later, on the calling thread, through the public methods of the
 * NdmClient object given to init(). Own dispatch ids and talkgroups come from the account table
 * (env PTT_ACCOUNTS, default stubs/accounts.tsv: user password buid ufmi talkgroup). Pages from
 * other users arrive as text lines on UDP 127.0.0.1:PTT_ENGINE_PORT (default 5070):
 *   private U | group U | alert U | missed U | missedgroup | talk [U] | idle | end [cause-hex]
 * Pages of an incoming service the device masked (maskService) do not reach it.
 * It also carries a private call's iExchange data channel (MDTAudioSystem's iExSendData and
 * iExSendCommand, answered through its notifyiExMsgRcv): the other user is whoever sent the
 * engine its latest line (`listen` does nothing else). The app's data goes to it as lines
 * `data HEX`, and a line `data HEX` from it reaches the app.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define NET_DELAY_MS 300
#define QLEN 64
#define IEX_MAX 1500             /* longest data item */
#define IEX_LINE (2 * IEX_MAX + 16)

#define S_STR "Ljava/lang/String;"
#define SIG_V "()V"
#define SIG_C "(C)V"
#define SIG_III "(III)V"
#define SIG_S "(" S_STR ")V"
#define SIG_SC "(" S_STR "C)V"
#define SIG_ACCEPT "(" S_STR "C" S_STR S_STR S_STR ")V"

enum { NONE, PC, GC };           /* current call */
enum { F_IDLE, F_LOCAL, F_REMOTE };  /* who holds the floor */

struct event {
    long due;
    int serial;                  /* dropped if abort/disconnect bumped the serial meanwhile */
    const char *name, *sig;
    int a, b, c;
    char s[40];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct event queue[QLEN];
static int qhead, qcount, serial;
static jobject client;           /* global ref to the NdmClient */
static int sock = -1;
static int log_level = 2;

static int state, registered, call, floor_holder, talkgroup;
static int masked_in[10];        /* incoming services the device masked, by RIL service type */
static char own_ufmi[40], peer[40];

static struct sockaddr_in far_end;   /* sender of the latest line: the other user */
static socklen_t far_end_len;

#define IEX_DATA_IND 9           /* notifyiExMsgRcv command for data received */
#define IEX_QLEN 8

struct iex_msg {
    long due;
    int cmd, len;
    unsigned char data[IEX_MAX];
};

static struct iex_msg iex_queue[IEX_QLEN];
static int iex_count;

#define LOG(lvl, ...) do { if ((lvl) >= log_level) { \
    fprintf(stderr, "ptt-engine: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/* Queues one callback, delay ms after the one queued before it (or after now). */
static void push(int delay, const char *name, const char *sig, int a, int b, int c, const char *s)
{
    struct event *e;
    long due = now_ms();
    if (qcount == QLEN) {
        LOG(4, "queue full, dropping %s", name);
        return;
    }
    if (qcount > 0 && queue[(qhead + qcount - 1) % QLEN].due > due)
        due = queue[(qhead + qcount - 1) % QLEN].due;
    e = &queue[(qhead + qcount++) % QLEN];
    e->due = due + delay;
    e->serial = serial;
    e->name = name;
    e->sig = sig;
    e->a = a;
    e->b = b;
    e->c = c;
    snprintf(e->s, sizeof(e->s), "%s", s ? s : "");
}

static void set_state(int delay, int new_state, int event)
{
    push(delay, "stateChangeEvent", SIG_III, new_state, state, event, NULL);
    state = new_state;
}

/* Finds the account whose column col (0 user, 3 ufmi) equals key; fills ufmi and talkgroup. */
static int find_account(int col, const char *key, char *ufmi, int *tg)
{
    const char *path = getenv("PTT_ACCOUNTS");
    char line[256];
    FILE *f = fopen(path && *path ? path : "stubs/accounts.tsv", "r");
    int found = 0;
    if (!f) {
        LOG(4, "no account table at %s", path && *path ? path : "stubs/accounts.tsv");
        return 0;
    }
    while (!found && fgets(line, sizeof(line), f)) {
        char *field[5], *save = NULL;
        int n = 0;
        if (line[0] == '#')
            continue;
        for (char *t = strtok_r(line, "\t\r\n", &save); t && n < 5; t = strtok_r(NULL, "\t\r\n", &save))
            field[n++] = t;
        if (n == 5 && strcmp(field[col], key) == 0) {
            snprintf(ufmi, 40, "%s", field[3]);
            *tg = atoi(field[4]);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

/* Reads a String field of the config object; "" when the object, field or value is missing. */
static void get_string_field(JNIEnv *env, jobject obj, const char *name, char *out, int len)
{
    jfieldID fid;
    jstring js;
    const char *chars;
    out[0] = 0;
    if (!obj)
        return;
    fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    if (!fid) {
        (*env)->ExceptionClear(env);
        return;
    }
    js = (*env)->GetObjectField(env, obj, fid);
    if (!js)
        return;
    chars = (*env)->GetStringUTFChars(env, js, NULL);
    snprintf(out, len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, js, chars);
}

static int get_int_field(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID fid;
    if (!obj)
        return 0;
    fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (!fid) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetIntField(env, obj, fid);
}

static void floor_to_local(void)
{
    floor_holder = F_LOCAL;
    if (call == PC) {
        set_state(NET_DELAY_MS, 6, 16);
        push(0, "notifyPCChannelLockedLocal", SIG_V, 0, 0, 0, NULL);
    } else {
        set_state(NET_DELAY_MS, 16, 27);
        push(0, "notifyGCChannelLockedLocal", SIG_V, 0, 0, 0, NULL);
    }
}

static void floor_to_remote(int delay, const char *talker)
{
    floor_holder = F_REMOTE;
    if (call == PC) {
        set_state(delay, 7, 16);
        push(0, "notifyPCChannelLockedRemote", SIG_V, 0, 0, 0, NULL);
    } else {
        set_state(delay, 17, 27);
        push(0, "notifyGCChannelLockedRemote", SIG_SC, 0, 0, 0, talker);
    }
}

static void floor_to_idle(int delay)
{
    floor_holder = F_IDLE;
    if (call == PC) {
        set_state(delay, 8, 15);
        push(0, "notifyPCOpenChannel", SIG_V, 0, 0, 0, NULL);
    } else {
        set_state(delay, 18, 26);
        push(0, "notifyGCOpenChannel", SIG_C, 0, 0, 0, NULL);
    }
}

/* Queues a notifyiExMsgRcv for the app, delay ms from now. Called with the lock held. */
static void iex_push(int delay, int cmd, const unsigned char *data, int len)
{
    struct iex_msg *m;
    if (iex_count == IEX_QLEN) {
        LOG(4, "iExchange queue full, dropping command %d", cmd);
        return;
    }
    m = &iex_queue[iex_count++];
    m->due = now_ms() + delay;
    m->cmd = cmd;
    m->len = len;
    if (len > 0)
        memcpy(m->data, data, len);
}

/* The HEX of `data HEX` from the other user: received data, in a private call only. Lock held. */
static void iex_data(const char *hex)
{
    unsigned char data[IEX_MAX];
    int len = 0;
    unsigned int byte;
    while (*hex == ' ')
        hex++;
    while (len < IEX_MAX && sscanf(hex, "%2x", &byte) == 1) {
        data[len++] = byte;
        hex += 2;
    }
    if (call != PC || len == 0)
        LOG(3, "no private call or no data, ignoring 'data'");
    else
        iex_push(0, IEX_DATA_IND, data, len);
}

/* Hands the due iExchange messages to MDTAudioSystem.notifyiExMsgRcv(command, data). */
static void iex_deliver(JNIEnv *env)
{
    for (;;) {
        struct iex_msg m;
        jclass cls;
        jmethodID get, mid;
        jobject audio;
        jbyteArray bytes = NULL;
        pthread_mutex_lock(&lock);
        if (iex_count == 0 || iex_queue[0].due > now_ms()) {
            pthread_mutex_unlock(&lock);
            return;
        }
        m = iex_queue[0];
        memmove(iex_queue, iex_queue + 1, --iex_count * sizeof(m));
        pthread_mutex_unlock(&lock);
        LOG(1, "-> notifyiExMsgRcv(%d, %d bytes)", m.cmd, m.len);
        cls = (*env)->FindClass(env, "com/motorola/ptt/frameworks/audio/MDTAudioSystem");
        get = cls ? (*env)->GetStaticMethodID(env, cls, "getInstance",
                "()Lcom/motorola/ptt/frameworks/audio/MDTAudioSystem;") : NULL;
        mid = get ? (*env)->GetMethodID(env, cls, "notifyiExMsgRcv", "(I[B)V") : NULL;
        if (!mid) {
            (*env)->ExceptionClear(env);
            LOG(4, "no MDTAudioSystem.notifyiExMsgRcv");
            return;
        }
        audio = (*env)->CallStaticObjectMethod(env, cls, get);
        if (m.cmd == IEX_DATA_IND) {
            bytes = (*env)->NewByteArray(env, m.len);
            (*env)->SetByteArrayRegion(env, bytes, 0, m.len, (jbyte *) m.data);
        }
        (*env)->CallVoidMethod(env, audio, mid, m.cmd, bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        if (bytes)
            (*env)->DeleteLocalRef(env, bytes);
        (*env)->DeleteLocalRef(env, audio);
        (*env)->DeleteLocalRef(env, cls);
    }
}

/* One line from the network (another user's action). Called with the lock held. */
static void network_line(char *line)
{
    char cmd[16] = "", arg[40] = "";
    sscanf(line, "%15s %39s", cmd, arg);
    LOG(1, "network: %s %s", cmd, arg);
    if (!registered) {
        LOG(3, "not registered, ignoring '%s'", cmd);
    } else if (strcmp(cmd, "data") == 0) {
        iex_data(line + strlen(cmd));
    } else if (strcmp(cmd, "listen") == 0) {
        LOG(1, "the app's data goes to the sender of this line");
    } else if (strcmp(cmd, "missed") == 0) {
        push(0, "notifyMissedPCReceived", SIG_S, 0, 0, 0, arg);
    } else if (strcmp(cmd, "missedgroup") == 0) {
        push(0, "notifyMissedGCReceived", SIG_V, 0, 0, 0, NULL);
    } else if (strcmp(cmd, "private") == 0 || strcmp(cmd, "group") == 0 || strcmp(cmd, "alert") == 0) {
        if (call != NONE || state != 4 || (cmd[0] == 'g' && talkgroup == 0)) {
            LOG(3, "busy or not affiliated, ignoring '%s'", cmd);
        } else if (masked_in[cmd[0] == 'p' ? 3 : cmd[0] == 'g' ? 2 : 1]) {
            LOG(3, "masked by the device, ignoring '%s'", cmd);
        } else if (cmd[0] == 'a') {
            set_state(0, 22, 35);
            push(0, "notifyCallAlertPagingRequest", SIG_SC, 0, 0, 0, arg);
            set_state(NET_DELAY_MS, 4, 33);
            push(0, "notifyCallAlertComplete", SIG_C, 0x80, 0, 0, NULL);
        } else if (cmd[0] == 'p') {
            call = PC;
            snprintf(peer, sizeof(peer), "%s", arg);
            set_state(0, 11, 19);
            push(0, "notifyPCReceivePagingRequest", SIG_S, 0, 0, 0, arg);
            floor_to_remote(NET_DELAY_MS, arg);
        } else {
            call = GC;
            snprintf(peer, sizeof(peer), "%s", arg);
            set_state(0, 14, 30);
            push(0, "notifyGCReceivePagingRequest", SIG_C, 0, 0, 0, NULL);
            floor_to_remote(NET_DELAY_MS, arg);
        }
    } else if (strcmp(cmd, "talk") != 0 && strcmp(cmd, "idle") != 0 && strcmp(cmd, "end") != 0) {
        LOG(3, "unknown line '%s'", line);
    } else if (call == NONE) {
        LOG(3, "no call, ignoring '%s'", cmd);
    } else if (strcmp(cmd, "talk") == 0) {
        if (floor_holder != F_LOCAL)
            floor_to_remote(0, arg[0] ? arg : peer);
    } else if (strcmp(cmd, "idle") == 0) {
        if (floor_holder == F_REMOTE)
            floor_to_idle(0);
    } else {
        int cause = arg[0] ? (int) strtol(arg, NULL, 16) : 0x80;
        set_state(0, 4, call == PC ? 17 : 28);
        push(0, call == PC ? "notifyPCComplete" : "notifyGCComplete", SIG_C, cause, 0, 0, NULL);
        call = NONE;
    }
}

/* Calls the queued method on the NdmClient, by its signature. */
static void deliver(JNIEnv *env, struct event *e)
{
    jclass cls = (*env)->GetObjectClass(env, client);
    jmethodID mid = (*env)->GetMethodID(env, cls, e->name, e->sig);
    jstring s = NULL, empty = NULL;
    LOG(1, "-> %s(%d, %d, %d, \"%s\")", e->name, e->a, e->b, e->c, e->s);
    if (!mid) {
        (*env)->ExceptionClear(env);
        LOG(4, "no method %s%s", e->name, e->sig);
        return;
    }
    if (strchr(e->sig, 'L'))
        s = (*env)->NewStringUTF(env, e->s);
    if (strcmp(e->sig, SIG_V) == 0) {
        (*env)->CallVoidMethod(env, client, mid);
    } else if (strcmp(e->sig, SIG_C) == 0) {
        (*env)->CallVoidMethod(env, client, mid, (jchar) e->a);
    } else if (strcmp(e->sig, SIG_III) == 0) {
        (*env)->CallVoidMethod(env, client, mid, e->a, e->b, e->c);
    } else if (strcmp(e->sig, SIG_S) == 0) {
        (*env)->CallVoidMethod(env, client, mid, s);
    } else if (strcmp(e->sig, SIG_SC) == 0) {
        (*env)->CallVoidMethod(env, client, mid, s, (jchar) e->a);
    } else if (strcmp(e->sig, SIG_ACCEPT) == 0) {
        empty = (*env)->NewStringUTF(env, "");
        (*env)->CallVoidMethod(env, client, mid, s, (jchar) e->a, empty, empty, empty);
        (*env)->DeleteLocalRef(env, empty);
    }
    if (s)
        (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    /* a throwing callback must not stop the engine; the exception is reported and dropped */
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

#define NDM(name) Java_com_motorola_ptt_frameworks_dispatch_internal_ndm_NdmClient_##name

JNIEXPORT void JNICALL NDM(setNativeLogLevel)(JNIEnv *env, jobject obj, jint level)
{
    log_level = level;
}

JNIEXPORT void JNICALL NDM(init)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    if (client)
        (*env)->DeleteGlobalRef(env, client);
    client = (*env)->NewGlobalRef(env, obj);
    qcount = 0;
    state = registered = call = talkgroup = 0;
    memset(masked_in, 0, sizeof(masked_in));
    if (sock < 0) {
        const char *port = getenv("PTT_ENGINE_PORT");
        struct sockaddr_in addr = { .sin_family = AF_INET };
        addr.sin_port = htons(port && *port ? atoi(port) : 5070);
        addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        sock = socket(AF_INET, SOCK_DGRAM, 0);
        if (bind(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
            LOG(4, "cannot bind UDP 127.0.0.1:%d, no incoming pages", ntohs(addr.sin_port));
            close(sock);
            sock = -1;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL NDM(connect)(JNIEnv *env, jobject obj, jobject cfg)
{
    char user[64], ufmi[40];
    int tg = 0, cfg_tg = get_int_field(env, cfg, "talkgroupId");
    get_string_field(env, cfg, "username", user, sizeof(user));
    pthread_mutex_lock(&lock);
    call = NONE;
    registered = find_account(0, user, ufmi, &tg);
    set_state(NET_DELAY_MS, 1, 2);
    set_state(0, 3, 4);
    if (registered) {
        /* the talkgroup asked for in the attach, else the account's own */
        talkgroup = cfg_tg > 0 ? cfg_tg : tg;
        snprintf(own_ufmi, sizeof(own_ufmi), "%s", ufmi);
        push(NET_DELAY_MS, "notifyUpdRegistrationAccept", SIG_ACCEPT, talkgroup, 0, 0, own_ufmi);
        set_state(0, 4, 6);
    } else {
        LOG(3, "unknown user '%s', registration rejected", user);
        push(NET_DELAY_MS, "notifyUpdRegistrationReject", SIG_C, 0x88, 0, 0, NULL);
        set_state(0, 0, 5);
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jint JNICALL NDM(disconnect)(JNIEnv *env, jobject obj, jboolean force)
{
    pthread_mutex_lock(&lock);
    serial++;
    registered = 0;
    call = NONE;
    if (state != 0)
        set_state(0, 0, force ? 1 : 3);
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jint JNICALL NDM(setTalkgroupSilent)(JNIEnv *env, jobject obj, jboolean silent)
{
    return 1;
}

JNIEXPORT void JNICALL NDM(onAlarmManagerTimeout)(JNIEnv *env, jobject obj, jint id, jint cookie)
{
}

JNIEXPORT jint JNICALL NDM(affiliateGroup)(JNIEnv *env, jobject obj, jint tg)
{
    int ok;
    pthread_mutex_lock(&lock);
    ok = registered;
    if (ok) {
        talkgroup = tg;
        push(NET_DELAY_MS, "notifyUpdRegistrationAccept", SIG_ACCEPT, tg, 0, 0, own_ufmi);
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* svc a RIL service type (1 call alert, 2 group, 3 private), dir 0 outgoing, 1 incoming, 2 both,
 * status 0 mask, 1 unmask: pages of a masked incoming service do not reach the device. */
JNIEXPORT jint JNICALL NDM(maskService)(JNIEnv *env, jobject obj, jint svc, jint dir, jint status)
{
    pthread_mutex_lock(&lock);
    if (svc >= 0 && svc < 10 && dir != 0)
        masked_in[svc] = status == 0;
    pthread_mutex_unlock(&lock);
    return 1;
}

/* dialPrivate and dialCallAlert: the target must be in the account table. */
static jint dial(int alert, jint urban, jint fleet, jint member)
{
    char target[40], ufmi[40];
    int tg, known;
    pthread_mutex_lock(&lock);
    if (!registered || call != NONE || state != 4) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    snprintf(target, sizeof(target), "%d*%d*%d", urban, fleet, member);
    known = find_account(3, target, ufmi, &tg);
    if (alert) {
        set_state(0, 21, 32);
        set_state(NET_DELAY_MS, 4, known ? 33 : 34);
        if (known)
            push(0, "notifyCallAlertPagingResponse", SIG_S, 0, 0, 0, target);
        else
            push(0, "notifyCallAlertComplete", SIG_C, 0xA5, 0, 0, NULL);
    } else {
        set_state(0, 9, 21);
        if (known) {
            call = PC;
            snprintf(peer, sizeof(peer), "%s", target);
            floor_to_local();
        } else {
            set_state(NET_DELAY_MS, 4, 11);
            push(0, "notifyPCComplete", SIG_C, 0xA5, 0, 0, NULL);
        }
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jint JNICALL NDM(dialPrivate)(JNIEnv *env, jobject obj, jint u, jint f, jint m)
{
    return dial(0, u, f, m);
}

JNIEXPORT jint JNICALL NDM(dialCallAlert)(JNIEnv *env, jobject obj, jint u, jint f, jint m)
{
    return dial(1, u, f, m);
}

JNIEXPORT jint JNICALL NDM(dialGroup)(JNIEnv *env, jobject obj)
{
    int ok;
    pthread_mutex_lock(&lock);
    ok = registered && call == NONE && state == 4 && talkgroup != 0;
    if (ok) {
        call = GC;
        peer[0] = 0;
        set_state(0, 15, 31);
        floor_to_local();
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL NDM(requestFloor)(JNIEnv *env, jobject obj)
{
    int ok;
    pthread_mutex_lock(&lock);
    ok = call != NONE && floor_holder != F_REMOTE;
    if (ok && floor_holder == F_IDLE)
        floor_to_local();
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL NDM(releaseFloor)(JNIEnv *env, jobject obj)
{
    int ok;
    pthread_mutex_lock(&lock);
    ok = call != NONE;
    if (ok && floor_holder == F_LOCAL)
        floor_to_idle(NET_DELAY_MS);
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL NDM(abort)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    serial++;   /* answers still queued for the aborted call are dropped */
    if (state >= 6)
        set_state(0, 4, call == GC ? 29 : 18);
    call = NONE;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void JNICALL NDM(tick)(JNIEnv *env, jobject obj)
{
    struct pollfd pfd = { .fd = sock, .events = POLLIN };
    int wait = 50;
    char line[IEX_LINE];
    struct sockaddr_in from;
    socklen_t from_len = sizeof(from);
    ssize_t n;

    pthread_mutex_lock(&lock);
    if (qcount > 0) {
        long left = queue[qhead].due - now_ms();
        wait = left < 0 ? 0 : left < wait ? (int) left : wait;
    }
    pthread_mutex_unlock(&lock);
    if (poll(&pfd, sock >= 0 ? 1 : 0, wait) > 0) {
        while ((n = recvfrom(sock, line, sizeof(line) - 1, MSG_DONTWAIT,
                (struct sockaddr *) &from, &from_len)) > 0) {
            line[n] = 0;
            line[strcspn(line, "\r\n")] = 0;
            pthread_mutex_lock(&lock);
            far_end = from;
            far_end_len = from_len;
            network_line(line);
            pthread_mutex_unlock(&lock);
        }
    }
    iex_deliver(env);
    for (;;) {
        struct event e;
        int current;
        pthread_mutex_lock(&lock);
        if (qcount == 0 || queue[qhead].due > now_ms() || !client) {
            pthread_mutex_unlock(&lock);
            return;
        }
        e = queue[qhead];
        qhead = (qhead + 1) % QLEN;
        qcount--;
        current = e.serial == serial;
        pthread_mutex_unlock(&lock);
        if (current)
            deliver(env, &e);
    }
}

JNIEXPORT jint JNICALL NDM(saveAudioEqCoeffs)(JNIEnv *env, jclass cls, jshortArray coeffs, jint band)
{
    return 1;
}

JNIEXPORT void JNICALL NDM(setActiveAudioAccessory)(JNIEnv *env, jclass cls, jint active)
{
}

#define MDT(name) Java_com_motorola_ptt_frameworks_audio_MDTAudioSystem_##name

/* The app's data for the other user, in a private call only: sent to it at once. */
JNIEXPORT jint JNICALL MDT(iExSendData)(JNIEnv *env, jobject obj, jbyteArray buffer)
{
    char line[IEX_LINE] = "data ";
    int len = (*env)->GetArrayLength(env, buffer), ok;
    unsigned char data[IEX_MAX];
    if (len > IEX_MAX)
        return 0;
    (*env)->GetByteArrayRegion(env, buffer, 0, len, (jbyte *) data);
    for (int i = 0; i < len; i++)
        sprintf(line + 5 + 2 * i, "%02x", data[i]);
    pthread_mutex_lock(&lock);
    ok = call == PC && far_end_len > 0;
    if (ok)
        sendto(sock, line, strlen(line), 0, (struct sockaddr *) &far_end, far_end_len);
    else
        LOG(3, "no private call or no other user, %d bytes of data dropped", len);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* The end of a talk burst's data is confirmed once the network has it. */
JNIEXPORT jint JNICALL MDT(iExSendCommand)(JNIEnv *env, jobject obj, jint command)
{
    pthread_mutex_lock(&lock);
    iex_push(NET_DELAY_MS, command, NULL, 0);
    pthread_mutex_unlock(&lock);
    return 1;
}
