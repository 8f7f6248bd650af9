/*
 * Runs one microphone take at a time. startRecord opens an AudioRecord, picks the output files and
 * starts a writer thread. That thread reads sample buffers, appends them little-endian to the PCM
 * file and posts a decibel-style level for each buffer. stopRecord clears the volatile flag, waits
 * for the thread to end and free the recorder, then copies the PCM data behind a WAV header into
 * the second file. The instance is a singleton, so the file names passed to the first getInstance
 * call hold for every later take.
 */
package com.valtaria.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the microphone (16 kHz mono 16-bit) into ValtaRia/Record/&lt;pcm name&gt;.pcm on a
 * background thread, feeding the volume of each buffer to the progress callbacks on the main
 * thread. stopRecord() ends the take and writes &lt;wav name&gt;.wav before it returns, so the
 * screens can upload it at once.
 */
public class AudioUtil {
    private static final String TAG = "AudioUtil";
    /**
     * Used both for the recorder and in the WAV header, so the two always agree.
     */
    private static final int SAMPLE_RATE = 16000;

    private static AudioUtil sInstance;

    private final String mPcmName;
    private final String mWavName;
    private File mPcmFile;
    private File mWavFile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ProgressCallback> mCallbacks = new ArrayList<>();
    /**
     * Volatile because the writer thread polls it while the caller's thread clears it.
     */
    private volatile boolean mRecording;
    private Thread mThread;

    private AudioUtil(String pcmName, String wavName) {
        mPcmName = pcmName;
        mWavName = wavName;
    }

    /**
     * Later calls ignore their names and return the first instance.
     */
    public static synchronized AudioUtil getInstance(String pcmName, String wavName) {
        if (sInstance == null) {
            sInstance = new AudioUtil(pcmName, wavName);
        }
        return sInstance;
    }

    public void startRecord() {
        // A second start during a take is ignored, so only one writer thread runs.
        if (mRecording) {
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            Log.d(TAG, "no microphone", e);
            return;
        }
        // A recorder that failed to initialise is released at once and mRecording stays false, so
        // a later stopRecord does nothing.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG, "microphone not initialised");
            record.release();
            return;
        }
        // Each take overwrites the same two files, since the names come from the singleton.
        File dir = new File(Environment.getExternalStorageDirectory(), "ValtaRia/Record");
        dir.mkdirs();
        mPcmFile = new File(dir, mPcmName + ".pcm");
        mWavFile = new File(dir, mWavName + ".wav");
        // Set before the thread starts so its loop does not exit at once.
        mRecording = true;
        record.startRecording();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // bufferSize / 2 shorts hold as many samples as the minimum byte buffer; bytes
                // holds them again as byte pairs.
                short[] buffer = new short[bufferSize / 2];
                byte[] bytes = new byte[buffer.length * 2];
                try (OutputStream out = new FileOutputStream(mPcmFile)) {
                    while (mRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        // A zero or negative read writes nothing, and the loop tries again while
                        // recording continues.
                        if (read <= 0) {
                            continue;
                        }
                        long sum = 0;
                        for (int i = 0; i < read; i++) {
                            // Squared samples add up into sum for the level; each sample is then
                            // written low byte first, the little-endian order WAV expects.
                            sum += buffer[i] * buffer[i];
                            bytes[2 * i] = (byte) buffer[i];
                            bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                        }
                        out.write(bytes, 0, read * 2);
                        // The level is 10·log10 of the mean square: 160 samples of ±100 give sum
                        // 1,600,000, mean 10,000 and level 40. Silence posts 0 instead of taking
                        // the log of zero.
                        postVolume(sum == 0 ? 0 : (int) (10 * Math.log10((double) sum / read)));
                    }
                } catch (IOException e) {
                    Log.d(TAG, "cannot write " + mPcmFile, e);
                } finally {
                    // Runs whether the loop ends or writing fails, so the recorder is freed by the
                    // thread that used it.
                    record.stop();
                    record.release();
                }
            }
        }, TAG);
        mThread.start();
    }

    /** Ends the take and writes the WAV from the PCM file. */
    public void stopRecord() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        try {
            // join waits until the PCM stream is closed and its length is final, which writeWav
            // reads for the header.
            mThread.join();
            writeWav();
        } catch (InterruptedException | IOException e) {
            Log.d(TAG, "cannot write " + mWavFile, e);
        }
    }

    private void postVolume(final int volume) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy so a callback may unregister itself while being notified.
                for (ProgressCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onProgress(volume);
                }
            }
        });
    }

    /** The 44-byte RIFF header of 16-bit mono PCM, then the samples. */
    private void writeWav() throws IOException {
        int dataLength = (int) mPcmFile.length();
        try (InputStream in = new FileInputStream(mPcmFile);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(mWavFile))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each number is byte-reversed into the
            // little-endian order RIFF uses; the RIFF size is the data length plus the 36 header
            // bytes that follow this field.
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk: size 16, format 1 (PCM), 1 channel, the sample rate, a byte rate of
            // rate × 2 (32,000 for one 16-bit channel), block align 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public void registerProgressCallback(ProgressCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterProgressCallback(ProgressCallback callback) {
        mCallbacks.remove(callback);
    }

    public interface ProgressCallback {
        void onProgress(int volume);
    }
}
