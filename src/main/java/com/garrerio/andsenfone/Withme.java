/*
 * Drives a plug-in capacitive sensing accessory and turns its sample stream into touch and
 * measurement events for app callbacks. Headset plug broadcasts are forwarded to the base class,
 * whose hooks post connection events. startTesting sends a scan command. When it succeeds, a data
 * handler passes each sample through an SMAFilter, then the TouchDetector state machine.
 * processTestingData maps each returned stage to stage events and, after enough samples, a
 * normalized value. Callbacks are kept per slot name in callbackMap, and most events reach them
 * through mainHandler on the main looper. The expected call order is getInstance, start, open,
 * startTesting, stopTesting, close, stop.
 */
package com.garrerio.andsenfone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the inteface class of withme, it is **not** thread safe.
 * If you access the class from multiple thread, do it
 * only if you know what you are doing.
 *
 */
public class Withme extends AndSenfoneBase {
    static private final String TAG = "Withme";
    /**
     * Returned by totalTestingStage. processTestingData posts stage numbers 1 to 4 under
     * TestingStageKey.
     */
    static private final int totalStage = 4;

    /**
     * This class provides accumulation of sum and sum of squares
     */
    static private final class Accum {
        /**
         * Running totals are kept in double so the sum of squares keeps precision over long runs.
         * num is the number of samples added since construction.
         */
        private double sum = 0.;
        private double sum2 = 0.;
        private int num = 0;

        public Accum() {
        }

        /**
         * Adds one sample and returns the population standard deviation of all samples so far. For
         * example, adding 1 then 3 gives sum 4, sum2 10 and num 2, so mean 2, variance 10/2 - 4 =
         * 1 and result 1.
         */
        public float value(float v) {
            sum += v;
            sum2 += (double)v * v;
            num++;
            return stddev();
        }

        public int count() {
            return num;
        }

        /**
         * Returns 0 with no samples instead of dividing by zero.
         */
        public float mean() {
            return (float)(num > 0 ? sum / num : 0);
        }

        public float variance() {
            double m = num > 0 ? sum / num : 0.;
            // Population variance, E[x²] - mean², in double. It is 0 when no samples were added,
            // and never below 0 where rounding leaves nearly equal samples a tiny negative.
            return (float)(num > 0 ? Math.max(0., sum2 / num - m * m) : 0.);
        }

        /**
         * variance is clamped at 0, so the square root never sees a negative argument.
         */
        public float stddev() {
            return (float)Math.sqrt(variance());
        }
    } // class Accum

    /**
     * This class is a foundation class provide a simple moving average filter
     * which also caclulate the exponential moving average.
     */
    static private final class SMAFilter {
        /**
         * Ring buffer of the last N smoothed values. samplesCnt counts every sample ever applied
         * and, taken modulo N, also picks the slot to overwrite.
         */
        float   samples[];
        private final float alpha;
        private final int N;
        private float total = 0.f;
        private float last = 0.f;
        int     samplesCnt = 0;

        /**
         * Initialize the filter by
         * @param N how many samples this filter will use
         * @param alpha exponential weighted moving average coefficient
         */
        public SMAFilter(int N, float alpha) {
            // N must be at least 1: with 0, the modulo in apply throws ArithmeticException once
            // samplesCnt is no longer below N.
            this.N = N;
            this.alpha = alpha;
            samples = new float[N];
        }

        /**
         * Apply a new sample value to the filter
         * @param sample the value of the observed raw sample
         * @return a weighted moving average value
         */
        float apply(float sample) {
            // Exponential smoothing comes first. last starts at 0, so early outputs are pulled
            // toward 0: with alpha 0.1 and a first sample of 1000, last becomes 100.
            last = alpha * sample + (1 - alpha) * last;
            // While filling, values are appended and the running total grows.
            if ( samplesCnt < N ) {
                samples[samplesCnt++] = last;
                total += last;
            } else {
                // Once full, the slot of the oldest value is overwritten and the total is adjusted
                // by the difference, with no loop. With N 24, the 25th sample has samplesCnt 24,
                // so idx is 0 and it replaces the first stored value.
                int idx = samplesCnt++ % N;
                float oldest = samples[idx];
                total += ( last - oldest );
                samples[idx] = last;
            }
            // The divisor is the count stored so far while filling, then N. For example, stored
            // values 100, 190 and 271 give 561 / 3 = 187.
            return total / ( samplesCnt < N ? samplesCnt : N );
        }
    } // class SMAFilter

    /**
     * This class calculates the signal of the capacitance data
     */
    static private final class TouchDetector {
        /**
         * Stages of a user touch: normal, touch begin, touched, touching,
         * release begin and released.
         */
        public static final int kSFUTNormal = 0x0000;
        /**
         * detect returns one of these codes and processTestingData compares them with ==, so each
         * is used as a distinct code rather than combined as a mask.
         */
        public static final int kSFUTTouchBegin = 0x0001;
        public static final int kSFUTTouched = 0x0002;
        public static final int kSFUTTouching = 0x0004;
        public static final int kSFUTReleaseBegin = 0x0008;
        public static final int kSFUTReleased = 0x000F;
        private static final String TAG = "Withme.TD";
        private SMAFilter smaFilter;
        /**
         * Current stage of the state machine. The value detect returns is a separate local that
         * often differs from or lags this field.
         */
        private int innerState;
        /**
         * Previous raw input, used to form the first difference on the next call.
         */
        private float lastSample;
        /**
         * Low-pass filtered first difference of the input. Its sign tells falling (negative) from
         * rising (positive) input.
         */
        private float signal;
        /**
         * Reported by sig(). After each detect it holds accum's mean of the raw inputs, not the
         * smoothed signal magnitude.
         */
        private float sig;
        /**
         * Peak smoothed magnitude, raised while a touch or release is building. Later thresholds
         * are 65% and 75% of it.
         */
        private float maxSig;
        private float minValidSampleValue;
        private float alpha;
        /**
         * Running statistics of raw inputs since the last reset, which happens on a reverse touch
         * or on settling after release.
         */
        private Accum accum;

        /**
         * Initialize the touch detector with meaningful values
         */
        public TouchDetector() {
            sig = 0.f;
            // Testing later sets this through setMinValidSampleValue(1900 - 368), which is also
            // 1532.
            minValidSampleValue = 1532.f;
            // A 24-sample window with EMA coefficient 0.1 smooths the scaled difference signal
            // before any threshold is checked.
            smaFilter = new SMAFilter(24, 0.1f);
            innerState = kSFUTNormal;
            lastSample = 0.f;
            signal = 0.f;
            maxSig = 0.f;
            alpha = 0.9f;
            accum = new Accum();
        }

        /**
         * Return the signal value
         * @return the signal value
         */
        public float sig() {
            // Because detect overwrites sig with accum.mean(), this is the mean raw input since
            // the last accum reset.
            return sig;
        }

        /**
         * Set the distinguishing capacitance value to determine if the sample is accepted.
         * If the user is touching and the sample is unstable, reject it.
         * @param val the maximum accepted mean capacitance value
         */
        public void setMinValidSampleValue(float val) {
            minValidSampleValue = val;
        }

        /**
         * Apply a new sample to the detector
         * @param value a observed capacitance value
         * @return new stage value, see kSFUT... stage masks.
         */
        public int detect(float value) {
            // calculate the signal by a approx 1/(s + 1)
            float __sig = alpha * signal + (1 - alpha) * (value - lastSample);
            // The difference uses the previous input, so lastSample is stored only after __sig is
            // computed. Example: with alpha 0.9, signal 0, previous 1800 and value 1780, __sig is
            // 0.1 * -20 = -2.
            lastSample = value;
            signal = __sig;
            // smooth it by a simple average filter
            __sig = smaFilter.apply(signal * 100);
            if ( __sig < 0 ) {
                __sig = -__sig;
            }
            sig = __sig;
            // state is captured before the switch. A call that changes innerState without setting
            // state therefore reports the stage it started in, so entering TouchBegin from Normal
            // still returns Normal.
            int state = innerState;
            // The raw value is added before any comparison, so accum.mean() includes the current
            // sample.
            accum.value(value);
            sig = accum.mean();
            // make a finite state machine to detect the user touch behavior
            switch (innerState) {
                case kSFUTNormal: {
                    // considering the signal is meaningful
                    if ( signal < 0 && __sig > 100. && (accum.mean() - value) >= 50 ) {
                        maxSig = __sig;
                        innerState = kSFUTTouchBegin;
                        Log.d(TAG, String.format("begin touching (%.2f, %.2f)[%.2f, %.2f]", __sig, signal * 100, accum.mean(), value));
                    } else if ( signal > 0 && __sig > 100. && (accum.mean() - value) <= -50 ) {
                        Log.d(TAG, String.format("reverse touching (%.2f, %.2f)[%.2f, %.2f]", __sig, signal * 100, accum.mean(), value));
                        accum = new Accum();
                    }
                }
                break;
                case kSFUTTouchBegin: {
                    // Normal is reported while the peak is still growing. The first falling call
                    // whose magnitude no longer exceeds maxSig reports TouchBegin and moves to
                    // Touched, so TouchBegin is returned once per touch. A non-negative signal
                    // drops back to Normal.
                    state = kSFUTNormal;
                    // wait signal to be negative
                    if ( signal < 0 ) {
                        if ( __sig > maxSig ) {
                            maxSig = __sig;
                        } else {
                            state = kSFUTTouchBegin;
                            innerState = kSFUTTouched;
                            Log.d(TAG, String.format("touched ++(%.2f)++", maxSig));
                        }
                    } else {
                        innerState = kSFUTNormal;
                        Log.d(TAG, String.format("flutter, return normal"));
                    }
                }
                break;
                case kSFUTTouched: {
                    // wait signal to be positive to trigger next release phase
                    if ( signal > 0 ) {
                        state = kSFUTReleased;
                        innerState = kSFUTNormal;
                    } else {
                        // wait signal to drop to 65% of its peak, start next touching phase
                        if ( __sig <= maxSig * .65 && accum.mean() <= minValidSampleValue ) {
                            state = kSFUTTouched;
                            innerState = kSFUTTouching;
                            Log.d(TAG, String.format("did touched (%.2f, %.2f)[%.2f, %.2f]", __sig, signal * 100, accum.mean(), value));
                        } else {
                            state = kSFUTNormal;
                        }
                    }
                }
                break;
                case kSFUTTouching: {
                    // try detect release phase
                    if ( signal > 0 && __sig > maxSig * .75 ) {
                        maxSig = __sig;
                        innerState = kSFUTReleaseBegin;
                        Log.d(TAG, String.format("begin releasing (%.2f, %.2f)", __sig, signal * 100));
                    }
                }
                break;
                case kSFUTReleaseBegin: {
                    // wait signal to be positive
                    if ( signal > 0 ) {
                        state = kSFUTTouching;
                        if (__sig > maxSig) {
                            maxSig = __sig;
                        } else {
                            innerState = kSFUTReleased;
                            Log.d(TAG, String.format("released --(%.2f)--", maxSig));
                        }
                    }
                }
                break;
                case kSFUTReleased: {
                    // return to normal once the signal has settled
                    if ( __sig <= maxSig * .75 && signal >= 0 ) {
                        state = kSFUTReleased;
                        innerState = kSFUTNormal;
                        accum = new Accum();
                        Log.d(TAG, String.format("did released (%.2f, %.2f)", __sig, signal * 100));
                    } else {
                        state = kSFUTTouching;
                    }
                }
                break;
                default:
                    break;
            }
            return state;
        }
    } // class TouchDetector

    /**
     * Invoked in main thread context
     * connection state change event. This event is invoked in following cases
     *      * withme plugged
     *      * withme connected
     *      * withme unplugged
     */
    static public final String OnConnectionStateChanged = "Withme.OnConnectingStateChanged";

    /**
     * testing state change event. This event is invoked in following cases
     *      * startTesting
     *      * stopTesting
     */
    static public final String OnTestingStateChanged = "Withme.OnTestingStateChanged";
    /**
     * Like the other slot names, these strings match keys created in the constructor. A slot name
     * with no key is rejected by addCallback.
     */
    static public final String OnTestingStageChanged = "Withme.OnTestingStageChanged";
    static public final String OnTouchingStateChanged = "Withme.OnTouchingStateChanged";
    static public final String OnError = "Withme.OnError";

    /**
     * The key for bundle data when invoke connection sate change event
     */
    static public final String ConnectionStateKey = "Withme.ConnectionState";

    /**
     * Bundle key for the int error code in OnError events, either DeviceIsNotWithme or
     * StartTestingFailed.
     */
    static public final String ErrorCodeKey = "Withme.ErrorCode";

    /**
     * Posted by onDeviceIsNotSenfone only when open was called without force.
     */
    static public final int DeviceIsNotWithme = 15;

    /**
     * Error case - startTesting cannot to send the command to device
     */
    static public final int StartTestingFailed = 8;

    /**
     * Connection event - withme is plugged
     */
    static public final int WithmePlugged = 1;

    /**
     * Connection event - withme is connected
     */
    static public final int WithmeConnected = 4;

    /**
     * Connection event - withme is unplugged
     */
    static public final int WithmeUnPlugged = 2;

    /**
     * Testing taking action - user is touching the withme
     */
    static public final int UserTouched = 241;

    /**
     * Testing state event - testing is started
     */
    static public final int TestingDidStart = 17;

    /**
     * Key used when post an event about the testing stage
     */
    static public final String TestingStageKey = "Withme.TestingStage";

    /**
     * Key used when post a new normalized detected value to client
     */
    static public final String NewTestingValueKey = "Withme.NewTestingValue";

    /**
     * Key used when post an event about touching state
     */
    static public final String TouchingStateKey = "Withme.TouchingState";

    /**
     * Testing state event - testing is stopped
     */
    static public final int TestingDidStop = 33;
    /**
     * TouchingStateKey value, posted when the detector reports Released or reports Normal while
     * everTouched is set.
     */
    static public final int UserReleased = 34;

    /**
     * Testing state event - testing is recovered after power off recovery
     */
    static public final int TestingRecovered = 65;

    /**
     * Testing state key - use to fetch the testing state value, it is one of
     * TestingDidStart, TestingDidStop or TestingRecovered
     */
    static public final String TestingStateKey = "Withme.TestingState";

    /**
     * startScanWithCallback ORs scanFreq into the low bits of the start word. With scanFreq 40
     * (0x28), the command is 0xC928, and the short cast keeps that bit pattern.
     */
    private static final int WMKStartTesting = 0xC900;
    private static final int WMKStopTesting = 0xCA00;
    /**
     * Reference for the reported value, computed as (baseVal - mean) / baseVal. A mean of 1612
     * gives 180 / 1792, about 0.100.
     */
    private static final float baseVal = 1792.f;

    /**
     * Created on the first getInstance call and then reused.
     */
    private static Withme instance;

    /**
     * Set by open and cleared by close. When true, a device that is not recognized is only logged
     * and not powered off.
     */
    private boolean forcePowerOn = false;
    /**
     * Counts power cycles made by onSenfoneIsDead. It is reset to 0 when a session starts.
     */
    private int retryCounter = 0;
    /**
     * True from testingDidStarted until stopTesting completes or a session stops. Its value on
     * entry to testingDidStarted picks TestingRecovered over TestingDidStart.
     */
    private boolean testing = false;
    /**
     * Set when the detector reports Touched and cleared on touch begin or release. A later Normal
     * report with it set posts a UserReleased.
     */
    private boolean everTouched;
    private short scanFreq = 40;
    /**
     * Pre-filter for raw samples: 48-sample window and EMA coefficient 0.05. Its N also sets the
     * sample counts for stage 3 (48) and stage 4 (96).
     */
    private SMAFilter smaFilter = new SMAFilter(48, 0.05f);
    private TouchDetector touchDetector = new TouchDetector();
    /**
     * Filtered values collected during one touch. It is replaced when the detector reports
     * Touched.
     */
    private Accum samples = new Accum();
    /**
     * The detector's sig() at the moment Touched is reported. While touching, only samples with
     * sig() at or below it are collected.
     */
    private float topDiff;
    /**
     * Whether stage 4 with a measured value was posted during this touch. If not, the release
     * posts stage 4 with 0.
     */
    private boolean gotValue;

    /**
     * Maps a slot name to the set of its callbacks. The Boolean values are only placeholders.
     * ConcurrentHashMap iterators are weakly consistent, so callbacks can be added or removed
     * while an event is being delivered.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<WithmeCallback, Boolean>> callbackMap;
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
    /**
     * Bound to the main looper in the constructor so background hooks can hand events to the main
     * thread.
     */
    private Handler mainHandler;

    public interface WithmeCallback {
        void callback(Bundle data);
    }

    /**
     * Lazily creates the single instance. There is no locking, so the first call should come from
     * one thread.
     */
    static public Withme getInstance() {
        if ( instance == null ) {
            instance = new Withme();
        }
        return instance;
    }

    /**
     * Initialize the withme class
     * @param context - usually context is the application
     * @param appKey - the application key
     */
    public void start(Context context, String appKey) {
        // Must run before stop, which unregisters the same receiver.
        setContext(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(headsetPlugReceiver, filter);
        // replace only acts on keys that already exist, which the constructor created. Each slot
        // gets an empty set, so callbacks added before start are dropped.
        callbackMap.replace("Withme.OnConnectingStateChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.replace("Withme.OnError", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.replace("Withme.OnTestingStateChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.replace("Withme.OnTouchingStateChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.replace("Withme.OnTestingStageChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.replace("Withme.debug.OnData", new ConcurrentHashMap<WithmeCallback, Boolean>());
        resetTestingState();
    }

    /**
     * Free the class instance
     */
    public void stop() {
        context.unregisterReceiver(headsetPlugReceiver);
        if ( isRunning() ) {
            close();
        }
    }

    /**
     * Start testing.
     */
    public void startTesting() {
        // A repeat call re-reports TestingDidStart synchronously on the caller's thread and sends
        // no command.
        if ( testing ) {
            Log.i(TAG, "started, already");
            Bundle args = new Bundle();
            args.putInt(TestingStateKey, TestingDidStart);
            invokeCallbacks(OnTestingStateChanged, args);
        } else {
            Log.d(TAG, "send start command");
            // The command result is handled through mainHandler, so testingDidStarted and the
            // error callback run on the main thread. testing is set only on success.
            startScanWithCallback(new SFCmdCallback() {
                @Override
                public void handle(final boolean succeed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ( succeed ) {
                                testingDidStarted();
                            } else {
                                Bundle args = new Bundle();
                                args.putInt(ErrorCodeKey, StartTestingFailed);
                                invokeCallbacks(OnError, args);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stop testing.
     */
    public void stopTesting() {
        // Does nothing unless testing. After the stop command's result, success or not, testing is
        // cleared, the data handler registered with id 0 is removed and TestingDidStop is posted.
        if ( testing ) {
            Log.d(TAG, "stop scan");
            short cmd = (short)WMKStopTesting;
            sendCommand(cmd, 0x05, new SFCmdCallback() {
                @Override
                public void handle(final boolean succeed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetTestingState();
                            removeDataHandler((short)0);
                            Bundle args = new Bundle();
                            args.putInt(TestingStateKey, TestingDidStop);
                            invokeCallbacks(OnTestingStateChanged, args);
                            if (succeed) {
                                Log.d(TAG, "scan stopped");
                            } else {
                                Log.d(TAG, "cannot stop scan");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Testing state of withme
     * @return true if testing is running
     */
    public boolean testing() {
        return testing;
    }

    public int totalTestingStage() {
        return totalStage;
    }

    /**
     * Returns the callback if it was newly added. Returns null if the slot is unknown or the
     * callback is already present, where equals and hashCode decide duplicates.
     */
    public WithmeCallback addCallback(String slot, WithmeCallback callback) {
        ConcurrentHashMap<WithmeCallback, Boolean> callbacks = callbackMap.get(slot);
        if ( callbacks != null && !callbacks.containsKey(callback) ) {
            callbacks.put(callback, true);
        } else {
            callback = null;
        }
        return callback;
    }

    /**
     * Linear scan that removes the first entry equal to callback and returns true. An unknown slot
     * or no match returns false.
     */
    public boolean removeCallback(String slot, WithmeCallback callback) {
        ConcurrentHashMap<WithmeCallback, Boolean> callbacks = callbackMap.get(slot);
        if ( callbacks != null ) {
            Iterator<Map.Entry<WithmeCallback, Boolean>> itr = callbacks.entrySet().iterator();
            while ( itr.hasNext() ) {
                Map.Entry<WithmeCallback, Boolean> entry = itr.next();
                if ( entry.getKey().equals(callback) ) {
                    itr.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * force keeps the device powered even when it is not recognized, as onDeviceIsNotSenfone
     * checks.
     */
    public void open(boolean force) {
        forcePowerOn = force;
        powerOn();
    }

    /**
     * Clears force so a later unrecognized device is handled normally.
     */
    public void close() {
        forcePowerOn = false;
        powerOff();
    }

    private Withme() {
        // Capacity 6 fits the six slot keys created here. These are the only slots addCallback
        // accepts.
        callbackMap = new ConcurrentHashMap<String, ConcurrentHashMap<WithmeCallback, Boolean>>(6);
        callbackMap.put("Withme.OnConnectingStateChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.put("Withme.OnError", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.put("Withme.OnTestingStateChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.put("Withme.OnTouchingStateChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.put("Withme.OnTestingStageChanged", new ConcurrentHashMap<WithmeCallback, Boolean>());
        callbackMap.put("Withme.debug.OnData", new ConcurrentHashMap<WithmeCallback, Boolean>());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Calls every callback in the slot, in the map's iteration order, with the same Bundle. A
     * callback that changes the Bundle affects the ones after it. An unknown slot does nothing.
     */
    private void invokeCallbacks(String slot, Bundle args) {
        ConcurrentHashMap<WithmeCallback, Boolean> callbacks = callbackMap.get(slot);
        if ( callbacks != null ) {
            Iterator<Map.Entry<WithmeCallback, Boolean>> itr = callbacks.entrySet().iterator();
            while ( itr.hasNext() ) {
                Map.Entry<WithmeCallback, Boolean> entry = itr.next();
                entry.getKey().callback(args);
            }
        }
    }

    /**
     * Clears only the flag. The filters and detector are replaced at the next testingDidStarted.
     */
    private void resetTestingState() {
        testing = false;
    }

    private void startScanWithCallback(SFCmdCallback callback) {
        Log.d(TAG, "Try to start scan");
        int cmd = WMKStartTesting | scanFreq;
        sendCommand((short)cmd, 0x03, callback);
    }

    /**
     * testing is read before being set: true means the scan was restarted after a power-off
     * recovery. New filters and a new detector are created so no touch state carries over from an
     * earlier run.
     */
    private void testingDidStarted() {
        boolean recoveried = testing;
        testing = true;
        smaFilter = new SMAFilter(48, 0.05f);
        touchDetector = new TouchDetector();
        touchDetector.setMinValidSampleValue(1900 - 368);
        // Registered with id 0, the same id stopTesting removes. Each short sample is widened to
        // float and CONTINUE is returned.
        registerDataHandler(new SFDataCallback() {
            @Override
            public int handle(short data) {
                processTestingData(data);
                return CONTINUE;
            }
        }, (short)0);
        Bundle args = new Bundle();
        args.putInt(TestingStateKey, recoveried ? TestingRecovered : TestingDidStart);
        invokeCallbacks(OnTestingStateChanged, args);
    }

    /**
     * The sample passes through the pre-filter, then the detector. Each call posts the detector's
     * sig() as a debug value, then acts on the reported stage, posting every client event through
     * mainHandler.
     */
    void processTestingData(float value) {
        float val = smaFilter.apply(value);
        int state = touchDetector.detect(val);
        final Bundle dargs = new Bundle();
        dargs.putInt("Withme.debug.test_data", (int)touchDetector.sig());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeCallbacks("Withme.debug.OnData", dargs);
            }
        });
        // A new touch resets the per-touch flags, then posts UserTouched and stage 1.
        if ( state == TouchDetector.kSFUTTouchBegin ) {
            Log.d(TAG, "touch begin");
            everTouched = false;
            gotValue = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt(TouchingStateKey, UserTouched);
                    invokeCallbacks(OnTouchingStateChanged, args);
                    Bundle args1 = new Bundle();
                    args1.putInt(TestingStageKey, 1);
                    invokeCallbacks(OnTestingStageChanged, args1);
                }
            });
        } else if ( state == TouchDetector.kSFUTTouched ) {
            Log.d(TAG, "touched");
            everTouched = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt(TestingStageKey, 2);
                    invokeCallbacks(OnTestingStageChanged, args);
                }
            });
            samples = new Accum();
            topDiff = touchDetector.sig();
        } else if ( state == TouchDetector.kSFUTTouching ) {
            // A sample is collected only while sig() has not risen above its level at Touched.
            if ( touchDetector.sig() <= topDiff ) {
                samples.value(val);
            }
            // The check is equality, so stage 3 fires when the count is 48 and stage 4 when it is
            // 96. With more samples, no further stage event is posted.
            if ( samples.count() == smaFilter.N || samples.count() == smaFilter.N * 2 ) {
                final Bundle args = new Bundle();
                if ( samples.count() == smaFilter.N ) {
                    args.putInt(TestingStageKey, 3);
                } else {
                    gotValue = true;
                    // Lower means give larger results. Both the value and the debug standard
                    // deviation are divided by baseVal.
                    float res = (baseVal - samples.mean()) / baseVal;
                    float std = samples.stddev();
                    Log.d(TAG, String.format("Got new value %.3f (%.3f)", res, std));
                    args.putInt(TestingStageKey, 4);
                    args.putFloat(NewTestingValueKey, res);
                    args.putFloat("Withme.debug.testing.std", std / baseVal);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invokeCallbacks(OnTestingStageChanged, args);
                    }
                });
            }
        } else if ( state == TouchDetector.kSFUTReleased ) {
            // If no value was posted for this touch, stage 4 is still sent with 0 so clients see
            // the stage sequence end.
            everTouched = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt(TouchingStateKey, UserReleased);
                    invokeCallbacks(OnTouchingStateChanged, args);
                    if ( !gotValue ) {
                        Bundle args1 = new Bundle();
                        args1.putInt(TestingStageKey, 4);
                        args1.putFloat(NewTestingValueKey, 0);
                        invokeCallbacks(OnTestingStageChanged, args1);
                    }
                }
            });
        } else if ( state == TouchDetector.kSFUTNormal ) {
            // everTouched is cleared inside the posted task, on the main thread.
            if ( everTouched ) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        everTouched = false;
                        Bundle args = new Bundle();
                        args.putInt(TouchingStateKey, UserReleased);
                        invokeCallbacks(OnTouchingStateChanged, args);
                    }
                });
            }
        }
    }

    @Override
    void onSenfoneConnected() {
        // The LED call passes 0xFF for all three components.
        Log.i(TAG, String.format("Senfone connected 0x%016X", deviceSN()));
        setLEDColor((short)0xFF, (short)0xFF, (short)0xFF);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt(ConnectionStateKey, WithmeConnected);
                invokeCallbacks(OnConnectionStateChanged, args);
            }
        });
    }

    @Override
    void onSenfoneSessionStarted() {
        // A session start resets the retry budget used by onSenfoneIsDead.
        retryCounter = 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt(ConnectionStateKey, WithmePlugged);
                invokeCallbacks(OnConnectionStateChanged, args);
            }
        });
    }

    @Override
    void onSenfoneSessionStopped() {
        // testing is cleared at once, so onSenfoneRecoveredFromPowerOff will not restart the scan
        // for this session.
        resetTestingState();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt(ConnectionStateKey, WithmeUnPlugged);
                invokeCallbacks(OnConnectionStateChanged, args);
            }
        });
    }

    @Override
    void onDeviceIsNotSenfone() {
        // Unless forced, power-off and the DeviceIsNotWithme error both run on the main thread.
        if ( !forcePowerOn ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "This is not senfone, power off");
                    close();
                    Bundle args = new Bundle();
                    args.putInt(ErrorCodeKey, DeviceIsNotWithme);
                    invokeCallbacks(OnError, args);
                }
            });
        } else {
            Log.w(TAG, "This is not senfone");
        }
    }

    @Override
    void onSenfoneRecoveredFromPowerOff() {
        // Only an active test is resumed. On success, testingDidStarted finds testing still true
        // and reports TestingRecovered. On failure, stopTesting runs and still sends the stop
        // command, since testing is true.
        if ( testing ) {
            Log.d(TAG, "recovery scan from power off");
            startScanWithCallback(new SFCmdCallback() {
                @Override
                public void handle(final boolean succeed) {
                    // Posted like startTesting's result, so testing state and callbacks stay on the
                    // main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (succeed) {
                                testingDidStarted();
                            } else {
                                stopTesting();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    void onSenfoneIsDead() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( isRunning() ) {
                    Log.w(TAG, "Senfone is dead, try recovery");
                    // The counter is checked before incrementing, so values 0 to 3 allow four
                    // power cycles before the limit is logged. Only onSenfoneSessionStarted resets
                    // it.
                    if ( retryCounter > 3 ) {
                        Log.e(TAG, "Reach to max try times");
                    } else {
                        powerOff();
                        powerOn();
                        retryCounter++;
                    }
                }
            }
        });
    }

    /**
     * Maps headset plug broadcasts to base class plug calls. An unplug calls sfSenfonePluggedOut,
     * and a plug with a microphone calls sfSenfonePluggedIn. A plug without a microphone is only
     * logged. If the state extra is missing, it defaults to 0 and is handled as an unplug.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        private static final String TAG = "Withme.HPR";
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ) {
                String headsetName = intent.getStringExtra("name");
                boolean connectedHeadphones = intent.getIntExtra("state", 0) == 1;
                if ( !connectedHeadphones ) {
                    sfSenfonePluggedOut();
                    Log.d(TAG, String.format("%s unplugged", headsetName));
                } else {
                    boolean connectedMicrophone = intent.getIntExtra("microphone", 0) == 1;
                    if ( connectedMicrophone ) {
                        sfSenfonePluggedIn();
                        Log.d(TAG, String.format("%s plugged", headsetName));
                    } else {
                        Log.d(TAG, String.format("%s plugged without mic", headsetName));
                    }
                }
            }
        }
    } // class HeadsetPlugReceiver

    @Override
    protected void onNewSymbol(final short symbol) {
        final Bundle args = new Bundle();
        // The short symbol is sign-extended to int and posted to the debug data slot.
        args.putInt("Withme.debug.raw_data", symbol);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeCallbacks("Withme.debug.OnData", args);
            }
        });
    }
}
