/*
 * start sizes the buffer, starts the microphone and hands the path to a thread running record.
 * That thread reads PCM blocks, widens them and encodes them until the volatile isRecording flag
 * drops. stop clears the flag and joins the thread, which flushes the encoder and releases
 * AudioRecord and LAME before ending. A second start while recording is ignored.
 */
package com.nordavik.mp3recorderlib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (16 bit mono PCM) and encodes it to an MP3 file with jump3r's LAME port.
 * start(path) begins recording on a background thread; stop() ends it and returns once the file is
 * complete.
 */
public class Mp3Recorder {

    private static final String TAG = "Mp3Recorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64;

    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean isRecording;

    public void start(final String path) {
        if (isRecording) {
            return;
        }
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // a whole number of MP3 frames (1152 samples) per read, at least the system's minimum
        final int samples = Math.max(minBuffer / 2 / 1152 + 1, 2) * 1152;
        // samples counts 16-bit samples and the buffer is in bytes, hence the factor 2; a
        // 3584-byte minimum is 1792 samples, 1792/1152+1 = 2 frames, so 2304 samples and a
        // 4608-byte buffer.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, samples * 2);
        isRecording = true;
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(path, samples);
            }
        }, TAG);
        recordThread.start();
    }

    public void stop() {
        isRecording = false;
        if (recordThread != null) {
            try {
                // Waits for record to flush and release, so the file is complete on return; an
                // interrupt ends the wait early and keeps the interrupt flag set.
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
    }

    private void record(String path, int samples) {
        Lame lame = newLame();
        LameGlobalFlags gfp = lame.lame_init();
        gfp.num_channels = 1;
        gfp.in_samplerate = SAMPLE_RATE;
        gfp.out_samplerate = SAMPLE_RATE;
        gfp.mode = MPEGMode.MONO;
        gfp.brate = BIT_RATE;
        // LAME's quality runs from 0, best and slowest, to 9, fastest.
        gfp.quality = 5;
        // No ID3 tag is added, so the file begins with an MP3 frame, whose header Start's Player
        // reads for the bit rate.
        gfp.write_id3tag_automatic = false;
        lame.lame_init_params(gfp);

        short[] pcm = new short[samples];
        int[] pcmInt = new int[samples];
        // LAME's worst-case output bound for this many samples: 2304 samples allow 2880 + 7200 =
        // 10080 bytes.
        byte[] mp3 = new byte[(int) (1.25 * samples) + 7200];
        try (FileOutputStream out = new FileOutputStream(path)) {
            while (isRecording) {
                int read = audioRecord.read(pcm, 0, samples);
                // An error code or an empty read is skipped, and the loop checks the flag again.
                if (read <= 0) {
                    continue;
                }
                // the encoder takes 32 bit samples
                for (int i = 0; i < read; i++) {
                    // The shift moves the 16-bit value into the high half: 1 becomes 65536, and -1
                    // becomes -65536.
                    pcmInt[i] = pcm[i] << 16;
                }
                // The same buffer goes in as both channel arguments; the result is the byte count
                // ready to write, which can be 0 while LAME holds samples back.
                int encoded = lame.lame_encode_buffer_int(gfp, pcmInt, pcmInt, read, mp3, 0, mp3.length);
                if (encoded > 0) {
                    out.write(mp3, 0, encoded);
                }
            }
            // Drains the samples LAME still holds into final frames; without it, the end of the
            // recording would be cut.
            int flushed = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
            if (flushed > 0) {
                out.write(mp3, 0, flushed);
            }
        } catch (IOException e) {
            Log.e(TAG, "recording not saved: " + path, e);
        } finally {
            // Runs on error too, so the microphone and the encoder are freed whatever happened.
            audioRecord.stop();
            audioRecord.release();
            lame.lame_close(gfp);
        }
    }

    /** Wires jump3r's encoder modules together, as its own encoder front end does. */
    private static Lame newLame() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // Each module gets the modules it calls; all of them are wired before record calls
        // lame_init.
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }
}
