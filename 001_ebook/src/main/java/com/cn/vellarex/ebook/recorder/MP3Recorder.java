/*
 * Runs a capture loop on a worker thread. start() launches it; record() reads 16-bit mono chunks,
 * widens them, hands each to LAME and writes back whatever MP3 bytes come out. stop() clears the
 * shared volatile flag the loop polls and then joins the thread. The final flush and the closing
 * of file, microphone and encoder all happen on that thread, in record()'s finally, so the file is
 * closed by the time stop() returns. initLame wires jump3r's modules and fixes the encoding before
 * any sample is read.
 */
package com.cn.vellarex.ebook.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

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
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;

/**
 * Records mono 16-bit sound from the microphone on its own thread and writes it to path as MP3,
 * encoded by jump3r's LAME. The file is complete once stop() returns.
 */
public class MP3Recorder {

	/** Constant bit rate of the MP3, in kbit/s. */
	private static final int BITRATE = 32;

	private String path;
	private int sampleRate;
	/**
	 * Written by the caller's thread in start() and stop() and by the worker in record(), and
	 * polled by the worker loop, hence volatile.
	 */
	private volatile boolean recording = false;
	private Thread thread;

	public MP3Recorder(String path, int sampleRate) {
		this.path = path;
		this.sampleRate = sampleRate;
	}

	public void start() {
		if (recording) {
			return;
		}
		recording = true;
		thread = new Thread() {
			public void run() {
				record();
			}
		};
		thread.start();
	}

	/**
	 * Ends the recording and waits until the file is closed. Calling it again does nothing.
	 */
	public void stop() {
		// Clearing the flag ends the loop after the read in progress returns; join then waits for
		// the flush and the closes to finish.
		recording = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}

	public boolean isRecording() {
		return recording;
	}

	private void record() {
		AudioRecord audio = null;
		FileOutputStream out = null;
		Lame lame = new Lame();
		LameGlobalFlags gfp = null;
		try {
			gfp = initLame(lame);
			int size = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// size is in bytes: at least half a second of samples, also when the minimum
			// cannot be told.
			if (size < sampleRate) {
				size = sampleRate;
			}
			// Example at 8000 Hz: a minimum under 8000 bytes gives size 8000, so AudioRecord
			// buffers 16000 bytes (one second), pcm holds 4000 samples (half a second) and mp3
			// gets 1.25 × 4000 + 7200 = 12200 bytes.
			audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
			short[] pcm = new short[size / 2];
			int[] samples = new int[pcm.length];
			// LAME's bound for one call: 1.25 times the samples plus 7200 bytes.
			byte[] mp3 = new byte[(int) (1.25 * pcm.length) + 7200];
			out = new FileOutputStream(path);
			audio.startRecording();
			while (recording) {
				// read blocks until samples arrive and returns how many shorts it filled; zero or
				// a negative error code skips encoding for that round.
				int n = audio.read(pcm, 0, pcm.length);
				if (n > 0) {
					// LAME takes 32-bit samples: the 16-bit ones go into the upper half.
					for (int i = 0; i < n; i++) {
						samples[i] = pcm[i] << 16;
					}
					// The mono array is passed as both left and right input, and only the first n
					// samples are encoded, so values left past n by an earlier read are ignored.
					int len = lame.lame_encode_buffer_int(gfp, samples, samples, n,
							mp3, 0, mp3.length);
					if (len > 0) {
						out.write(mp3, 0, len);
					}
				}
			}
			// After the loop, flush encodes the samples LAME still holds and completes the last
			// frame; without it the end of the recording would be missing.
			int len = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
			if (len > 0) {
				out.write(mp3, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			recording = false;
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (audio != null) {
				if (audio.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audio.stop();
				}
				audio.release();
			}
			if (gfp != null) {
				lame.lame_close(gfp);
			}
		}
	}

	/**
	 * Joins LAME's parts the way jump3r's own LameEncoder does, without its javax.sound formats,
	 * and sets up mono CBR encoding at sampleRate.
	 */
	private LameGlobalFlags initLame(Lame lame) {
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

		// lame_init_params is called only after every field is set, because LAME derives its
		// working settings from them there. At 32 kbit/s CBR the file grows by 4000 bytes per
		// second.
		LameGlobalFlags gfp = lame.lame_init();
		gfp.num_channels = 1;
		gfp.in_samplerate = sampleRate;
		gfp.mode = MPEGMode.MONO;
		gfp.VBR = VbrMode.vbr_off;
		gfp.brate = BITRATE;
		gfp.quality = 5;
		id3.id3tag_init(gfp);
		// id3tag_init prepares the tag state, and turning off automatic writing keeps LAME from
		// writing an ID3 tag on its own.
		gfp.write_id3tag_automatic = false;
		lame.lame_init_params(gfp);
		return gfp;
	}

}
