/*
 * Links Java code to a native library that sends and receives 16-bit symbols through audio, and
 * routes the results to subclass hooks and registered handlers. A worker thread records the
 * microphone and hands each read to sfDecodeBuffer. The same thread loops a precomputed sine
 * through sfEncodeBuffer into playback until powerOff stops it. Received symbols go through
 * onDispatchData: those with the top bit set go to masked event handlers, and the rest go to one
 * of eight data channels. sendCommand pairs an echo handler with a resend queue, which a daemon
 * timer drains every 100 ms. The handler lists, send cache and repeater queue are shared state
 * that onResetClientStates clears.
 */
package com.garrerio.andsenfone;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AndSenfoneBase {
    private static final String TAG = "AndSenfone";

    /**
     * Symbols with this top bit set are events. The WMValidate, WMValidateDone and WMIsAlive
     * ranges are refused by registerEventHandler, so clients cannot claim them.
     */
    private static final int WMValidate = 0x8000;
    private static final int WMValidateDone = (WMValidate + 0x1000);
    private static final int WMIsAlive = (WMValidate + 0x2000);
    private static final int WMSetLEDColor =  0xb000;

    static {
        // The library must be loaded before sfNativeInit or any other native method runs, and this
        // happens once, when the class is initialized.
        System.loadLibrary("andsenfone");

        sfNativeInit();
    }

    // APIs
    public final long deviceSN() {
        return sfDeviceSN();
    }

    public final boolean isRunning() {
        // Reports true only when the Java worker thread is alive and the native side also reports
        // running.
        return (worker != null && worker.isAlive()) && sfIsRunning();
    }

    abstract void onSenfoneRecoveredFromPowerOff();
    abstract void onSenfoneIsDead();
    abstract void onSenfoneConnected();
    abstract void onSenfoneSessionStarted();
    abstract void onSenfoneSessionStopped();
    abstract void onDeviceIsNotSenfone();

    protected final void powerOn() {
        // A worker that has already ended is replaced, so powerOn after a failed run starts the
        // audio again. A live worker is left alone.
        if (worker == null || !worker.isAlive()) {
            worker = new WorkerThread();
            worker.start();
        }
    }

    protected final void powerOff() {
        if (worker != null && worker.isAlive()) {
            // close sets the stop flag and joins, so this blocks until the worker has released
            // audio and called sfPowerOff.
            worker.close();
            worker = null;
        }
    }

    protected final void asyncSendSymbol(short data, Runnable callback) {
        // The native side returns an id for the queued symbol. The callback is cached under that
        // id so onSymbolSendCallback can run it once and then drop it.
        int id = sfAsyncSendSymbol(data, callback != null);

        if (callback != null) {
            sendingCache.put(id, callback);
        }
    }

    protected final boolean registerEventHandler(SFDataCallback callback, short event, short mask) {
        // The event needs bit 0x8000 and must not fall in the reserved ranges 0x80xx, 0x9xxx or
        // 0xA0xx. For example, 0xB3FF passes, while 0x9100 and 0xA0FF return false. A null
        // callback also returns false.
        if ((event & WMValidate) == WMValidate && (event & 0xff00) != WMValidate
                && (event & 0xf000) != WMValidateDone && (event & 0xff00) != WMIsAlive) {
            if (callback != null) {
                // Handlers are appended, so earlier registrations get the first chance in
                // onDispatchData. Duplicates are allowed.
                eventHandlerArray.add(new SFEventHandler(event, mask, callback));
                return true;
            }
        }

        return false;
    }

    protected final void removeEventHandler(short event, short mask) {
        Iterator<SFEventHandler> itr = eventHandlerArray.iterator();
        while (itr.hasNext()) {
            SFEventHandler handler = itr.next();
            // Both event and mask must match, and every matching entry is removed, not only the
            // first.
            if (handler.event == event && handler.mask == mask) {
                itr.remove();
            }
        }
    }

    protected final boolean registerDataHandler(SFDataCallback callback, short ch) {
        // The channel must be below 8, which matches the three-bit channel field decoded in
        // onDispatchData. A second registration on the same channel replaces the first.
        if (ch < 8 && callback != null) {
            dataHandlerArray.put(ch, callback);
            return true;
        }

        return false;
    }

    protected final void removeDataHandler(short ch) {
        dataHandlerArray.remove(ch);
    }

    protected final boolean addCmdRepeater(short data, int times, Runnable timeoutCallback) {
        // 已经存在
        for (SFRepeater repeater : repeaterArray) {
            // A repeat of the same symbol keeps the existing entry and its first timeout callback,
            // and only restarts its count. The timeoutCallback passed here is dropped.
            if (repeater.data == data) {
                repeater.reset();
                return false;
            }
        }

        repeaterArray.add(new SFRepeater(data, times, timeoutCallback));

        return true;
    }

    protected final void removeCmdRepeater(short data) {
        Iterator<SFRepeater> itr = repeaterArray.iterator();
        while (itr.hasNext()) {
            SFRepeater repeater = itr.next();
            if (repeater.data == data) {
                itr.remove();
            }
        }
    }

    protected final void sendCommand(final short data, final int repeat, final SFCmdCallback callback) {
        // The exact-match handler (mask 0xffff) is registered before sending, so an echo that
        // arrives as soon as the symbol goes out still finds it. The echo stops the resends and
        // reports success. REMOVE drops the handler after that one use; a timeout drops it too.
        registerEventHandler(new SFDataCallback() {
            @Override
            public int handle(short data) {
                removeCmdRepeater(data);

                if (callback != null) {
                    callback.handle(true);
                }

                return SFDataCallback.REMOVE;
            }
        }, data, (short)0xffff);

        // The repeater is queued only once the native side reports the symbol sent. With repeat 2,
        // the timer resends the symbol twice, and on its third turn it runs the timeout path.
        asyncSendSymbol(data, new Runnable() {
            @Override
            public void run() {
                addCmdRepeater(data, repeat, new Runnable() {
                    @Override
                    public void run() {
                        // On timeout the echo handler is withdrawn, so a late echo no longer
                        // reports success.
                        removeEventHandler(data, (short)0xffff);
                        if (callback != null) {
                            Log.d(TAG, "Repeater timeout");
                            callback.handle(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each colour is ORed into the low byte after a selector (0x100 red, 0x200 green, 0x300 blue).
     * Values must stay within 0 to 255, or they spill into the selector bits. The three commands
     * queue in the order blue, red, green, each with two resends.
     */
    protected final void setLEDColor(short redPercent, short greenPercent, short bluePercent) {
        final short R = redPercent;
        final short G = greenPercent;
        final short B = bluePercent;

        // The stored colour is updated before the command is confirmed, whether or not the device
        // echoes it.
        currentLEDColor[2] = B;
        sendCommand((short)(WMSetLEDColor | 0x300 | B), 2, new SFCmdCallback() {
            @Override
            public void handle(boolean succeed) {
                if (succeed) {
                    String fmt = String.format("WM: set led B:%d", B);
                    Log.d(TAG, fmt);
                }
            }
        });
        currentLEDColor[0] = R;
        sendCommand((short)(WMSetLEDColor | 0x100 | R), 2, new SFCmdCallback() {
            @Override
            public void handle(boolean succeed) {
                if (succeed) {
                    String fmt = String.format("WM: set led R:%d", R);
                    Log.d(TAG, fmt);
                }
            }
        });
        currentLEDColor[1] = G;
        sendCommand((short)(WMSetLEDColor | 0x200 | G), 2, new SFCmdCallback() {
            @Override
            public void handle(boolean succeed) {
                if (succeed) {
                    String fmt = String.format("WM: set led G:%d", G);
                    Log.d(TAG, fmt);
                }
            }
        });
    }

    protected void setContext(Context c) {
        context = c;
    }

    protected static native void sfSenfonePluggedIn();
    protected static native void sfSenfonePluggedOut();
    protected void onNewSymbol(short data) {}

    // Inner Types
    static interface SFDataCallback {
        /**
         * These are bit flags that a handler may combine: REMOVE unregisters the handler, and
         * CONTINUE lets later event handlers also see the symbol.
         */
        static final int REMOVE = 0x1;
        static final int CONTINUE = 0x2;
        int handle(short data);
    }

    static interface SFCmdCallback {
        void handle(boolean succeed);
    }

    private static final class SFEventHandler {
        final short event;
        final short mask;
        final SFDataCallback callback;

        public SFEventHandler(short event, short mask, SFDataCallback callback) {
            this.event = event;
            this.mask   = mask;
            this.callback = callback;
        }

        public final boolean apply(short data) {
            // Only the bits selected by mask are compared. With mask 0xFF00 and event 0xB300, any
            // 0xB3xx matches, while mask 0xFFFF demands the exact symbol.
            return (short)(data & mask) == event;
        }
    }

    private static final class SFRepeater {
        final short data;
        final int repeatTimes;
        final Runnable callback;

        private int count;

        public SFRepeater(short data, int repeatTimes, Runnable callback) {
            this.data = data;
            this.repeatTimes = repeatTimes;
            this.callback = callback;
        }

        public void reset() {
            count = 0;
        }

        public boolean repeat() {
            // The first repeatTimes calls resend the symbol and return true. The next call returns
            // false, which tells the timer to run the timeout callback. reset starts the count
            // over.
            count++;
            if (count <= repeatTimes) {
                sfAsyncSendSymbol(data, false);
                return true;
            }
            return false;
        }
    }

    // Internal APIs
    private static native void sfNativeInit();
    private static native void sfPowerOn();
    private static native void sfPowerOff();
    private static native void sfSetDelegateObject(AndSenfoneBase delegate);

    static native void sfDecodeBuffer(short[] buffer);
    private static native void sfEncodeBuffer(short[] buffer);

    private static native long sfDeviceSN();
    private static native boolean sfIsRunning();
    private static native int sfAsyncSendSymbol(short data, boolean callback);

    protected Context context;

    private Timer backgroundTimer = null;
    /**
     * Keyed by the id that sfAsyncSendSymbol returns, and holds the callbacks still waiting for
     * their send report.
     */
    private SparseArray<Runnable> sendingCache = new SparseArray<Runnable>();
    private ArrayList<SFEventHandler> eventHandlerArray = new ArrayList<SFEventHandler>();
    private SparseArray<SFDataCallback> dataHandlerArray = new SparseArray<SFDataCallback>();
    /**
     * A concurrent queue, because the timer thread polls and requeues entries while callers add
     * and remove them.
     */
    private ConcurrentLinkedQueue<SFRepeater> repeaterArray= new ConcurrentLinkedQueue<SFRepeater>();

    // R G B
    private short[] currentLEDColor = new short[] { (short)255, (short)255, (short)255};

    // Internal
    AndSenfoneBase() {
        sfSetDelegateObject(this);
    }

    private WorkerThread worker = null;

    private static class WorkerThread extends Thread {
        private static final String TAG = "Worker";
        /**
         * Used for both capture and playback, so one sample rate governs the decode and encode
         * sides.
         */
        private static final int requiedSampleRate = 44100;

        private WorkerThread() {
        }

        /**
         * Volatile because close writes it from the caller's thread while the worker loop and the
         * reader thread poll it.
         */
        volatile boolean stopped = false;
        public void run() {
            // Audio priority keeps playback and capture fed, so the reads and writes keep pace
            // with the 44100 Hz streams.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.i("Audio", "Running Audio Thread");
            AudioRecord recorder = null;
            AudioTrack  track = null;

            try {
                final int minBufferSize = AudioRecord.getMinBufferSize(requiedSampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                Log.d(TAG, String.format("min N: %d", minBufferSize));
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, requiedSampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*10);
                // The playback buffer holds frames of two samples, and genPower fills only the
                // even indices, so the odd samples stay zero.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, requiedSampleRate,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize*5, AudioTrack.MODE_STREAM);

                final AudioRecord activeRecorder = recorder;

                recorder.startRecording();
                track.play();

                sfPowerOn();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int bufferCount = 16;
                        // Sixteen buffers rotate, so each array is reused only on every sixteenth
                        // read.
                        short buffers[][] = new short[bufferCount][minBufferSize];

                        long iter = 0;
                        // The reader stops on the flag or as soon as the recorder leaves the
                        // recording state, for example after the finally block stops it.
                        while (!stopped && activeRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            final short[] buffer = buffers[(int)(iter++ % buffers.length)];

                            final int size = activeRecorder.read(buffer, 0, buffer.length);
                            if (size >= 0) {
                                // A short read is copied to its exact length, so the decoder sees
                                // only samples that were filled. A negative size is an error code.
                                sfDecodeBuffer(size == buffer.length ? buffer : Arrays.copyOf(buffer, size));
                            }
                        }
                    }
                });

                // The buffers are built before the reader starts, so playback can begin at once.
                short[][] powerBuffers = genPowerBuffers(minBufferSize);

                thread.start();

                long j = 0;
                while (!stopped) {
                    short[] buffer = powerBuffers[(int)(j++ % powerBuffers.length)];
                    sfEncodeBuffer(buffer);
                    // A streaming-mode write blocks until the samples fit in the track buffer,
                    // which paces this loop at the playback rate.
                    track.write(buffer, 0, buffer.length);
                }
            } catch (Throwable t) {
                Log.w("Audio", "Error reading voice audio", t);
            } finally {
                // The finally block releases both audio objects and powers off the native side
                // even after an error. Stop comes before release, and only for an object that
                // initialized: stop throws on one that did not, e.g. a denied microphone.
                if (recorder != null) {
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        recorder.stop();
                    }
                    recorder.release();
                }

                if (track != null) {
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        track.stop();
                    }
                    track.release();
                }

                sfPowerOff();
            }
        }

        private final short[][] genPowerBuffers(int colSize) {
            // N counts sine samples, one per stereo frame. The sine repeats every 40 samples, so
            // enough rows are chosen for N × rowSize to be a multiple of 40, letting the buffers
            // loop with no phase jump.
            final int N = colSize / 2;
            float remain = N / 40f;

            int rowSize = 1;
            // Example: colSize 3584 gives N = 1792 and remain = 44.8. Here x = 2, 3 and 4 give
            // 89.6, 134.4 and 179.2, and x = 5 gives 224, so there are 5 rows. If N is already a
            // multiple of 40, one row is enough.
            if ((int)remain * 40 != N) {
                int x = 2;
                for (; x < 40; x++) {
                    float y = remain * x;
                    if (((int)y / y) > 0.99999f) {
                        break;
                    }
                }

                rowSize = x;
            }

            Log.d(TAG, String.format("buffers[%d][%d]", colSize, rowSize));
            short[][] buffers = new short[rowSize][colSize];

            for (int i = 0; i < rowSize; i++) {
                genPower(buffers[i]);
            }

            return buffers;
        }

        private final void genPower(short[] buffer) {
            final int halfSize = buffer.length / 2;
            for (int j = 0; j < halfSize; j++) {
                // The phase carries across calls through the theta field, so each row continues
                // where the previous row ended.
                buffer[j*2] = (short) (Short.MAX_VALUE * Math.sin(theta));
                theta += theta_inc;
                // Wrapping keeps theta small, so float precision does not drift as samples
                // accumulate.
                if (theta > 2*Math.PI) {
                    theta -= 2*Math.PI;
                }
            }
        }

        // Sine generator phase; 40 * theta_inc is a whole multiple of 2π
        private float	theta = 0.f;
        private static final float theta_inc = 3.455752f;

        private synchronized void close() {
            // Setting the flag lets both loops end, and join then waits for the finally block's
            // release and sfPowerOff.
            stopped = true;
            try {
                join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on Join");
                e.printStackTrace();
            }
        }
    }

    private void onSymbolSendCallback(int id) {
        // The callback runs at most once: it is removed after running, and an id with no cached
        // entry does nothing.
        Runnable callback = sendingCache.get(id);
        if (callback != null) {
            callback.run();

            sendingCache.remove(id);
        }
    }

    private void onTimerSet() {
        if (backgroundTimer != null) {
            Log.d(TAG, "Cancel old timer(1)");
            backgroundTimer.cancel();
        }

        // Any previous timer is cancelled first, so only one timer drives the resends. It is a
        // daemon timer, so it does not keep the process alive.
        backgroundTimer = new Timer(true);
        backgroundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Each tick serves only the head of the queue and then moves it to the back. With
                // three repeaters queued, each one is served every 300 ms.
                SFRepeater repeater = repeaterArray.peek();
                if (repeater != null) {
                    if (!repeater.repeat()) {
                        repeater.callback.run();

                        repeaterArray.remove(repeater);
                    } else if (repeaterArray.remove(repeater)) {
                        // An echo may have removed it meanwhile; then there is nothing to move.
                        repeaterArray.offer(repeater);
                    }
                }
            }
        }, 0, 100);
        Log.d(TAG, "Background timer started");
    }

    private void onResetClientStates() {
        if (backgroundTimer != null) {
            Log.d(TAG, "Cancel old timer(2)");
            backgroundTimer.cancel();
        }

        sendingCache.clear();
        eventHandlerArray.clear();
        dataHandlerArray.clear();
        repeaterArray.clear();
    }

    private void onDispatchData(short data) {
        // Bit 15 set means an event. Otherwise bits 12 to 14 give the channel: 0x3ABC goes to
        // channel 3.
        if ((data & 0x8000) == 0x8000) {
            Iterator<SFEventHandler> itr = eventHandlerArray.iterator();
            while (itr.hasNext()) {
                final SFEventHandler handler = itr.next();
                if (handler.apply(data)) {
                    // Handlers are tried in registration order. A result without CONTINUE stops at
                    // the first match, and a result of 0 also keeps the handler registered.
                    int res = handler.callback.handle(data);
                    if ((res & SFDataCallback.REMOVE) ==  SFDataCallback.REMOVE) {
                        itr.remove();
                    }

                    Log.d(TAG, String.format("Processed event 0x%04x", data));
                    if ((res & SFDataCallback.CONTINUE) != SFDataCallback.CONTINUE) {
                        break;
                    }
                }
            }
        } else {
            int ch = (data & 0x7000) >> 12; // data channel

            SFDataCallback callback = dataHandlerArray.get(ch);
            if (callback != null) {
                int res = callback.handle(data);
                if ((res & SFDataCallback.REMOVE) ==  SFDataCallback.REMOVE) {
                    // A data handler that returns REMOVE frees its channel, so later data on that
                    // channel is dropped until a new handler registers.
                    removeDataHandler((short)ch);
                }
            }
        }
    }
}
