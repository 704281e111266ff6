/*
 * Stand-in for libandsenfone, the Withme device's driver library, which ships with the device and
 * cannot be had here. It implements the natives of com.garrerio.andsenfone.AndSenfoneBase on a
 * plain model and calls the delegate given to sfSetDelegateObject through that class's methods.
 *
 * - Microphone: in sfDecodeBuffer each non-zero sample is one 16-bit symbol from the device, zero
 *   is silence. 0x9xxx answers validation, 0xA0xx only says the device is alive; every other
 *   symbol goes to onNewSymbol, then onDispatchData.
 * - Headset out: sfAsyncSendSymbol queues a symbol and returns a new id. sfEncodeBuffer writes
 *   queued symbols into the odd samples (right channel) of its buffer, one a sample, zeroes the
 *   other odd samples (the even ones carry the power sine), then calls onSymbolSendCallback(id)
 *   for each symbol sent that was queued with a callback.
 * - Each encode or decode call waits its buffer's play time at 44100 Hz, as an audio device would.
 *   Time below is counted in microphone samples read.
 * - Session: sfPowerOn marks running and calls onTimerSet; sfPowerOff clears it and calls
 *   onResetClientStates. A plug session begins when the driver is both powered and plugged
 *   (onSenfoneSessionStarted) and ends at sfSenfonePluggedOut (onSenfoneSessionStopped); power
 *   cycles inside it start no new one. After each power-on inside a session the driver sends
 *   0x8000 every half second until a 0x9xxx answer, whose low 12 bits are the serial; then
 *   onSenfoneConnected the first time in the session, onSenfoneRecoveredFromPowerOff after a power
 *   cycle. No answer within 2 s: onDeviceIsNotSenfone if the session never connected, else
 *   onSenfoneIsDead. Connected, then no symbol for 2 s: onSenfoneIsDead.
 * Serials and readings come from the microphone input only.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

#define RATE 44100
#define VALIDATE 0x8000
#define REQUEST_EVERY (RATE / 2)
#define TIMEOUT (RATE * 2)
#define QUEUE_MAX 256

enum action { TIMER_SET, RESET, STARTED, STOPPED, CONNECTED, RECOVERED, NOT_SENFONE, DEAD, ACTIONS };

static jobject delegate;
static jmethodID mid[ACTIONS];
static jmethodID mid_send_callback, mid_new_symbol, mid_dispatch;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, plugged, session, connected, validating;
static long serial;
static long since_request, since_validate, since_symbol;
static int next_id;

struct queued {
    jshort symbol;
    jint id;
    jboolean callback;
};
static struct queued queue[QUEUE_MAX];
static int queue_head, queue_len;

/* Called with the lock held. */
static void enqueue(jshort symbol, jint id, jboolean callback) {
    if (queue_len < QUEUE_MAX) {
        struct queued *q = &queue[(queue_head + queue_len++) % QUEUE_MAX];
        q->symbol = symbol;
        q->id = id;
        q->callback = callback;
    }
}

/* Called with the lock held: a validation round starts with a request at once. */
static void begin_validation(void) {
    validating = 1;
    since_validate = 0;
    since_request = 0;
    enqueue((jshort) VALIDATE, ++next_id, JNI_FALSE);
}

/*
 * Called with the lock held when powered or plugged: validates whenever both hold, and starts a
 * session if none is open. Returns the action to report, or -1.
 */
static int try_start_session(void) {
    if (!running || !plugged) {
        return -1;
    }
    begin_validation();
    if (session) {
        return -1;
    }
    session = 1;
    connected = 0;
    return STARTED;
}

/* Calls the delegate after the lock is released; stops at a pending Java exception. */
static void report(JNIEnv *env, const int *actions, int n) {
    for (int i = 0; i < n && delegate != NULL && !(*env)->ExceptionCheck(env); i++) {
        if (actions[i] >= 0) {
            (*env)->CallVoidMethod(env, delegate, mid[actions[i]]);
        }
    }
}

static void wait_samples(long samples) {
    struct timespec ts;
    long long ns = samples * 1000000000LL / RATE;
    ts.tv_sec = ns / 1000000000LL;
    ts.tv_nsec = ns % 1000000000LL;
    nanosleep(&ts, NULL);
}

#define FN(name) Java_com_garrerio_andsenfone_AndSenfoneBase_##name

JNIEXPORT void JNICALL FN(sfNativeInit)(JNIEnv *env, jclass cls) {
    mid[TIMER_SET] = (*env)->GetMethodID(env, cls, "onTimerSet", "()V");
    mid[RESET] = (*env)->GetMethodID(env, cls, "onResetClientStates", "()V");
    mid[STARTED] = (*env)->GetMethodID(env, cls, "onSenfoneSessionStarted", "()V");
    mid[STOPPED] = (*env)->GetMethodID(env, cls, "onSenfoneSessionStopped", "()V");
    mid[CONNECTED] = (*env)->GetMethodID(env, cls, "onSenfoneConnected", "()V");
    mid[RECOVERED] = (*env)->GetMethodID(env, cls, "onSenfoneRecoveredFromPowerOff", "()V");
    mid[NOT_SENFONE] = (*env)->GetMethodID(env, cls, "onDeviceIsNotSenfone", "()V");
    mid[DEAD] = (*env)->GetMethodID(env, cls, "onSenfoneIsDead", "()V");
    mid_send_callback = (*env)->GetMethodID(env, cls, "onSymbolSendCallback", "(I)V");
    mid_new_symbol = (*env)->GetMethodID(env, cls, "onNewSymbol", "(S)V");
    mid_dispatch = (*env)->GetMethodID(env, cls, "onDispatchData", "(S)V");
}

JNIEXPORT void JNICALL FN(sfSetDelegateObject)(JNIEnv *env, jclass cls, jobject object) {
    if (delegate != NULL) {
        (*env)->DeleteGlobalRef(env, delegate);
    }
    delegate = object != NULL ? (*env)->NewGlobalRef(env, object) : NULL;
}

JNIEXPORT void JNICALL FN(sfPowerOn)(JNIEnv *env, jclass cls) {
    int actions[2] = { TIMER_SET, -1 };
    pthread_mutex_lock(&lock);
    running = 1;
    actions[1] = try_start_session();
    pthread_mutex_unlock(&lock);
    report(env, actions, 2);
}

JNIEXPORT void JNICALL FN(sfPowerOff)(JNIEnv *env, jclass cls) {
    int actions[1] = { RESET };
    pthread_mutex_lock(&lock);
    running = 0;
    validating = 0;
    queue_len = 0;
    pthread_mutex_unlock(&lock);
    report(env, actions, 1);
}

JNIEXPORT void JNICALL FN(sfSenfonePluggedIn)(JNIEnv *env, jclass cls) {
    int actions[1] = { -1 };
    pthread_mutex_lock(&lock);
    if (!plugged) {
        plugged = 1;
        actions[0] = try_start_session();
    }
    pthread_mutex_unlock(&lock);
    report(env, actions, 1);
}

JNIEXPORT void JNICALL FN(sfSenfonePluggedOut)(JNIEnv *env, jclass cls) {
    int actions[1] = { -1 };
    pthread_mutex_lock(&lock);
    plugged = 0;
    validating = 0;
    if (session) {
        session = 0;
        connected = 0;
        actions[0] = STOPPED;
    }
    pthread_mutex_unlock(&lock);
    report(env, actions, 1);
}

JNIEXPORT jlong JNICALL FN(sfDeviceSN)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong sn = serial;
    pthread_mutex_unlock(&lock);
    return sn;
}

JNIEXPORT jboolean JNICALL FN(sfIsRunning)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean on = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return on;
}

JNIEXPORT jint JNICALL FN(sfAsyncSendSymbol)(JNIEnv *env, jclass cls, jshort data, jboolean callback) {
    pthread_mutex_lock(&lock);
    jint id = ++next_id;
    enqueue(data, id, callback);
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL FN(sfEncodeBuffer)(JNIEnv *env, jclass cls, jshortArray buffer) {
    jsize len = (*env)->GetArrayLength(env, buffer);
    jint sent[QUEUE_MAX];
    int nsent = 0;
    /* the previous buffer plays first; this one is filled just before it goes out */
    wait_samples(len / 2);
    jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
    pthread_mutex_lock(&lock);
    for (jsize i = 1; i < len; i += 2) {
        samples[i] = 0;
        if (queue_len > 0) {
            struct queued *q = &queue[queue_head];
            queue_head = (queue_head + 1) % QUEUE_MAX;
            queue_len--;
            samples[i] = q->symbol;
            if (q->callback) {
                sent[nsent++] = q->id;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
    for (int i = 0; i < nsent && delegate != NULL && !(*env)->ExceptionCheck(env); i++) {
        (*env)->CallVoidMethod(env, delegate, mid_send_callback, sent[i]);
    }
}

/* Called with the lock held: one microphone sample of time passes. */
static int tick(void) {
    if (!running || !session) {
        return -1;
    }
    if (validating) {
        if (++since_validate >= TIMEOUT) {
            validating = 0;
            return connected ? DEAD : NOT_SENFONE;
        }
        if (++since_request >= REQUEST_EVERY) {
            since_request = 0;
            enqueue((jshort) VALIDATE, ++next_id, JNI_FALSE);
        }
    } else if (connected && ++since_symbol >= TIMEOUT) {
        since_symbol = 0;
        return DEAD;
    }
    return -1;
}

JNIEXPORT void JNICALL FN(sfDecodeBuffer)(JNIEnv *env, jclass cls, jshortArray buffer) {
    jsize len = (*env)->GetArrayLength(env, buffer);
    jshort *samples = malloc(sizeof(jshort) * (len > 0 ? len : 1));
    (*env)->GetShortArrayRegion(env, buffer, 0, len, samples);
    for (jsize i = 0; i < len && !(*env)->ExceptionCheck(env); i++) {
        int symbol = samples[i] & 0xffff;
        int actions[2] = { -1, -1 };
        int dispatch = 0;
        pthread_mutex_lock(&lock);
        actions[0] = tick();
        if (symbol != 0) {
            since_symbol = 0;
            if ((symbol & 0xf000) == 0x9000) {
                if (validating && running && session) {
                    validating = 0;
                    serial = symbol & 0x0fff;
                    actions[1] = connected ? RECOVERED : CONNECTED;
                    connected = 1;
                }
            } else if ((symbol & 0xff00) != 0xa000) {
                dispatch = 1;
            }
        }
        pthread_mutex_unlock(&lock);
        report(env, actions, 2);
        if (dispatch && delegate != NULL && !(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, delegate, mid_new_symbol, (jshort) symbol);
        }
        if (dispatch && delegate != NULL && !(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, delegate, mid_dispatch, (jshort) symbol);
        }
    }
    free(samples);
    wait_samples(len);
}
