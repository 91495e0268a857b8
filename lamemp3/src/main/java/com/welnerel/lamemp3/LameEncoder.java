/*
 * Records microphone audio as 16-bit mono PCM and encodes it to MP3 through native LAME functions.
 * Output goes to a supplied stream or, if none is set, to a file the encoder opens itself.
 * getInstance hands out a weakly held shared instance and reinitializes the native encoder and
 * buffers; the setters are called after that, before startRecord. Each recording runs as a
 * Runnable on a single-thread executor, which reads, optionally reports volume, encodes and writes
 * until stopRecord, then flushes. Progress and errors reach the caller as Handler messages.
 */
package com.welnerel.lamemp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LameEncoder{
    private native void initLame(int inSampleRate, int outSampleRate,
                                 int outBitrate, int quality);
    private native int encode(short[] buffer_l, int readSize, byte[] mp3buf);
    private native int flush(byte[] mp3buf);
    private native void close();

    /**
     * Message codes: the exception code is posted when the file cannot be opened or a write fails;
     * COMPLETED carries the stream in obj; VOLUME carries the level in arg1; START follows
     * startRecording.
     */
    public static final int HANDLER_OUTPUTSTREAM_EXCEPTION=0xd201;
    public static final int HANDLER_RECORD_COMPLETED=0Xd202;
    public static final int HANDLER_VOLUME=0Xd203;
    public static final int HANDLER_RECORD_START=0Xd204;


    /**
     * Weak, so the instance can be collected once no caller holds it; getInstance then builds a
     * new one.
     */
    private static WeakReference<LameEncoder> Instance;
    private boolean closeStreamWhenComplete;
    private Handler handler;
    private boolean outVolume;
    private short [] inputs;
    private byte[] outputs;
    private ExecutorService executor;
    private OutputStream out;
    private File file;

    /**
     * Static and shared by all instances; initRecorder and releaseRecorder lock on the class to
     * create or free it.
     */
    private static AudioRecord record;
    private RecodThread recodeThread;
    private int inSampleRate;
    private int minBufferSize;
    static {
        System.loadLibrary("MingjuliLameMp3");
    }
    /**
     * Reuses the weakly held instance while it is still reachable and otherwise creates one.
     * Either way init runs again, which resets the native encoder and reallocates the buffers; the
     * instance keeps its executor.
     */
    public static LameEncoder getInstance(int inSampleRate,int outSampleRate, int bitrate,int quality){
        if (Instance==null||Instance.get()==null) {
            Instance = new WeakReference<LameEncoder>(new LameEncoder());
        }
        Instance.get().init(inSampleRate,outSampleRate,bitrate,quality);
        return Instance.get();
    }
    private LameEncoder() {
        // releases the native encoder and the recorder once the instance is gone
        guarder=new Object(){
            @Override
            protected void finalize() throws Throwable {
                // Cleanup runs only when no live instance is registered, so a newer instance's
                // shared recorder is not released.
                if(Instance==null||Instance.get()==null){
                    LameEncoder.this.close();
                    releaseRecorder();
                }
                super.finalize();
            }
        };

    }

    /**
     * Frees the native encoder and the recorder and clears Instance, so the next getInstance
     * creates a new encoder.
     */
    public void release(){
        close();
        releaseRecorder();
        Instance = null;
    }
    /**
     * @param   inSampleRate
     *                            source sample rate in Hz
     */
    private void init(int inSampleRate, int outSampleRate, int bitrate,int quality){
        this.inSampleRate=inSampleRate;
        initLame(inSampleRate,outSampleRate,bitrate,quality);
        minBufferSize =  AudioRecord.getMinBufferSize(inSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        System.out.println("minBufferSize ------>"+ minBufferSize);
        inputs=new short[minBufferSize];
        // Output room comes from the input size plus a fixed margin; for example, minBufferSize
        // 640 gives 640*5/4+7250 = 8050 bytes.
        outputs=new byte[ minBufferSize * 5 / 4 + 7250 ];
        // Every init restores these defaults, so setCloseStreamWhenComplete and setOutVolume must
        // be called after getInstance.
        closeStreamWhenComplete=true;
        outVolume=false;
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

    }
    /**
     * A second start while recording ends the first recording, and runs once its loop has ended.
     */
    public void startRecord(){
        stopRecord();
        recodeThread=new RecodThread();
        executor.execute(recodeThread);
    }
    /**
     * Only signals the running loop; the recorder stops, and the stream is flushed later, on the
     * executor thread.
     */
    public void stopRecord(){
        if(recodeThread!=null)
            recodeThread.stopRecod();
    }
    public void setOutVolume(boolean isOutVolume){
        this.outVolume=isOutVolume;
    }
    public void setCloseStreamWhenComplete(boolean close){
        closeStreamWhenComplete=close;
    }
    public void setOutput(OutputStream out){
        this.out=out;
    }
    public void setFile(File file){
        this.file=file;
    }
    public void setHandler(Handler handler){
        this.handler=handler;
    }
    /**
     * Posts the mean of squared samples divided by 10000, then halved. For example, two samples of
     * 1000 give v = 2,000,000, mean 1,000,000, /10000 = 100, >>1 = 50. A zero or negative read
     * gives 0.
     */
    private void sendVolume(short[] input,int read ){
        if(outVolume){
            long v = 0;
            for (int i = 0; i < read; i++)
                v += (input[i] * input[i]);
            int value=Math.abs(((int)(v/(float)  read))/10000)>>1;
            if(handler!=null)
                handler.sendMessage(handler.obtainMessage(HANDLER_VOLUME, value,0));
        }
    }
    /**
     * Reuses the shared recorder unless it is null or failed to initialize.
     */
    private static synchronized void initRecorder(int inSampleRate,int minBufferSize) {
        // 初始化录音器
        if (record==null||record.getState()==AudioRecord.STATE_UNINITIALIZED) {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    inSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        }
    }

    private static synchronized void releaseRecorder() {

        if(record!=null){
            record.release();
        }
        record=null;
    }

    private class RecodThread implements Runnable {
        /**
         * volatile so a stopRecod call from the caller's thread is seen by the loop on the
         * executor thread.
         */
        private volatile boolean isRecoding;
        public RecodThread() {
            isRecoding=true;
        }
        @Override
        public void run() {

            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            initRecorder(inSampleRate, minBufferSize);
            record.startRecording();
            if(handler!=null)handler.sendEmptyMessage(HANDLER_RECORD_START);
            OutputStream osm=null;
            // A supplied stream takes precedence over file; the file is opened anew, and
            // truncated, on each run.
            if(out==null){
                try {
                    osm=new FileOutputStream(file);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    // The recorder is stopped but not released, so the next run can reuse it.
                    record.stop();
                    if(handler!=null)handler.sendEmptyMessage(HANDLER_OUTPUTSTREAM_EXCEPTION);
                    return;
                }
            }else{
                osm=out;
            }

            synchronized (osm) {
                while (isRecoding) {
                    int read = record.read(inputs, 0, inputs.length);
                    sendVolume(inputs, read);
                    int encode = encode(inputs, read, outputs);
                    System.out.println(encode);
                    try {
                        // A failed write posts the exception message, but the loop keeps
                        // recording.
                        osm.write(outputs, 0, encode);
                    } catch (IOException e) {
                        if(handler!=null)handler.sendEmptyMessage(HANDLER_OUTPUTSTREAM_EXCEPTION);
                        e.printStackTrace();
                    }
                }

                record.stop();
                // flush's count of bytes placed in outputs sets the length of the final write.
                int flush = flush(outputs);
                try {
                    osm.write(outputs, 0, flush);
                    osm.flush();
                    // A stream opened here is always closed; a supplied stream is closed only when
                    // closeStreamWhenComplete is true.
                    if(closeStreamWhenComplete||out==null)
                        osm.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // COMPLETED, with the stream in obj, is posted once the flushed frames are written
                // and the stream is closed.
                if(handler!=null)handler.sendMessage(handler.obtainMessage(HANDLER_RECORD_COMPLETED, osm));
            }
        }
        public void stopRecod(){
            isRecoding=false;
        }
    }
    private Object guarder;
}
