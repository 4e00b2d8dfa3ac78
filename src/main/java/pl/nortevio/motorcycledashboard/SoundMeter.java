package pl.nortevio.motorcycledashboard;

import android.media.MediaRecorder;

import java.io.IOException;

public class SoundMeter {
	private MediaRecorder mRecorder = null;

	public synchronized void start() {
		//Open the microphone; without it (no permission, busy) the meter stays silent
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile("/dev/null");
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	public synchronized void stop() {
		if (mRecorder == null) return;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// nothing was recorded yet
		}
		mRecorder.release();
		mRecorder = null;
	}

	public synchronized double getAmplitude() {
		//Loudest sample since the last call, 0 to 32767
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
	}
}
