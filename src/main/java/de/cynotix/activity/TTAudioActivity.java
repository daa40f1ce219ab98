/*
 * Records a voice note to, or plays one from, the file named by the PATH extra. ACTION selects
 * playback (ACTION_PLAY) or recording, and ENTITY supplies the lock state checked by the title
 * popup. Button clicks drive a MediaRecorder and a MediaPlayer, while two Handlers re-post
 * runnables every 100 ms to move the seek bar and update the time label. When a recording stops,
 * by the stop button or at the five-minute limit, a new player is built on the same file so it can
 * be played back at once. Close and done end the screen with RESULT_CANCELED or RESULT_OK and the
 * starting intent.
 */
package de.cynotix.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class TTAudioActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);

		TTGlobals.sActivity = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			path = extras.getString("PATH");                // File path to write the file (input param)
			// Any action value other than ACTION_PLAY, including the default 0, leaves the screen
			// in recording mode with no player.
			action = extras.getInt("ACTION");
			mEntity = extras.getParcelable("ENTITY");
		}

		// The same file is both the recorder's output and the player's source.
		mFile = new File(path);

		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBar.setClickable(false);                        // Make the seek bar only an indicator
		mDuration = (TextView) findViewById(R.id.time);

		ImageButton mTitle = findViewById(R.id.title);
		ImageButton mClose = findViewById(R.id.close);
		ImageButton mDone = findViewById(R.id.done);
		mTitle.setOnClickListener(this);
		mClose.setOnClickListener(this);
		mDone.setOnClickListener(this);

		TextView mMode = findViewById(R.id.mode);
		mMode.setText(R.string.record);
		ImageButton mRewind = findViewById(R.id.rewind);
		mRewind.setOnClickListener(this);
		ImageButton mRecord = (ImageButton) findViewById(R.id.record);
		mRecord.setOnClickListener(this);
		ImageButton mStop = findViewById(R.id.stop);
		mStop.setOnClickListener(this);
		mPlay = (ImageButton) findViewById(R.id.play);
		mPlay.setOnClickListener(this);
		ImageButton mForward = (ImageButton) findViewById(R.id.forward);
		mForward.setOnClickListener(this);

		/** Wish to Play Audio **/
		if (action == ACTION_PLAY) {

			// create returns null when the file cannot be played; the screen then shows a message
			// and closes. On success the seek bar spans the full length in ms, and the done and
			// record buttons are hidden, so playback mode offers no recording.
			mPlayer = MediaPlayer.create(this, Uri.fromFile(mFile.getAbsoluteFile()));
			if (mPlayer != null) {
				mPlayer.setOnCompletionListener(this);
				mFinal = mPlayer.getDuration();
				mSeekBar.setMax((int) mFinal);
				setDuration();
				mDone.setVisibility(View.GONE);
				mRecord.setVisibility(View.GONE);
				TextView mRecording = (TextView) findViewById(R.id.mode);
				mRecording.setText(R.string.play);
			} else {
				TTGlobals.showShortMessage(this,"Audio-Datei kann nicht wiedergegebn werden");
				this.finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stopping both update loops first keeps queued runnables from touching the player or the
		// views after release.
		mPlayHandler.removeCallbacks(updatePlayTime);
		mRecordHandler.removeCallbacks(updateRecordTime);

		if (mPlayer != null) {
			mPlayer.release();
		}
		if (mRecorder != null) {
			mRecorder.release();
		}
	}


	/**
	 * Recording limit in ms (300000 = 5 min), used both for setMaxDuration and as the seek bar
	 * maximum while recording.
	 */
	private final int MAX_RECORDING = 300000;
	/**
	 * Skip distance in ms for rewind and forward.
	 */
	private final int FAST_OFFSET = 5000;
	public static final int ACTION_RECORD = 1;
	public static final int ACTION_PLAY = 2;

	private SeekBar mSeekBar;
	private TextView mDuration;
	private ImageButton mPlay;

	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;

	private int action;
	private String path;

	private TTMDataEntity mEntity;
	private File mFile;

	/**
	 * Refresh interval in ms of both update runnables, ten updates a second.
	 */
	private final int UPDATE = 100;
	private Handler mPlayHandler = new Handler();
	private Handler mRecordHandler = new Handler();
	/**
	 * Playback position in ms, refreshed by setDuration and moved by rewind and forward.
	 */
	private long mElapsed = 0;
	/**
	 * Length of the loaded audio in ms, taken from the player's getDuration.
	 */
	private long mFinal = 0;
	/**
	 * Wall-clock start of the current recording, the base for the recording time display.
	 */
	private long mStart = 0;
	/**
	 * True between a successful recorder start and its stop; decides what the stop button stops.
	 */
	private boolean isRecording = false;

	private Runnable updatePlayTime = new Runnable() {

		@Override
		public void run() {

			// Re-posting itself makes this repeat every UPDATE ms until removeCallbacks is called.
			// Pausing playback does not remove it.
			setDuration();
			mPlayHandler.postDelayed(this, UPDATE);
		}
	};

	private Runnable updateRecordTime = new Runnable() {

		@Override
		public void run() {

			// Shows the elapsed recording time; e.g. 61500 ms gives 1 min and 61 - 60 = 1 sec. The
			// bar moves on the fixed 300000 scale.
			long mTime = System.currentTimeMillis() - mStart;

			mDuration.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(mTime), TimeUnit.MILLISECONDS.toSeconds(mTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTime))));
			mSeekBar.setProgress((int) mTime);
			mRecordHandler.postDelayed(this, UPDATE);
		}
	};


	/** Click Handler **/
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.title: {
				// Locked entities only get a message. Otherwise a popup edits the name and
				// description of TTGlobals.mSelAudio; the last PopupWindow argument makes it
				// focusable so its fields take keyboard input.
				if (mEntity.isLocked()) {
					Toast.makeText(this, getResources().getString(R.string.msg_file_locked), Toast.LENGTH_SHORT).show();
				} else {
					LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(R.layout.popup_picture_title_description, null);
					final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
					popupWindow.showAsDropDown((ImageButton) v);

					final EditText title = (EditText) popupView.findViewById(R.id.name);
					// Filled before the watcher is attached, so only typing stores the audio with a
					// new change timestamp.
					title.setText(TTGlobals.mSelAudio.getName());
					title.addTextChangedListener(new TextWatcher() {

						public void afterTextChanged(Editable s) {
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Each keystroke saves the whole name with a new change timestamp.
							TTGlobals.mSelAudio.setName(title.getText().toString());
							TTGlobals.mSelAudio.setChangedAt(TTGlobals.getTimestamp());
							TTGlobals.mSelAudio.update();
						}
					});

					final EditText description = (EditText) popupView.findViewById(R.id.description);
					// Each change to the description is also saved immediately with a fresh
					// timestamp.
					description.setText(TTGlobals.mSelAudio.getDescription());
					description.addTextChangedListener(new TextWatcher() {

						public void afterTextChanged(Editable s) {
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
							TTGlobals.mSelAudio.setDescription(description.getText().toString());
							TTGlobals.mSelAudio.setChangedAt(TTGlobals.getTimestamp());
							TTGlobals.mSelAudio.update();
						}
					});

					/** Done Button **/
					ImageButton mButton = (ImageButton) popupView.findViewById(R.id.ok);
					mButton.setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									popupWindow.dismiss();
								}
							}
					);
				}
				break;
			}
			case R.id.rewind: {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						// Rewind works only while playing, and only if the new position stays
						// above zero; e.g. 7000 ms jumps to 2000 ms, while at 3000 ms nothing
						// happens.
						if ((mElapsed - FAST_OFFSET) > 0) {
							mElapsed = mElapsed - FAST_OFFSET;
							mPlayer.seekTo((int) mElapsed);
							setDuration();
						}
					}
				} else {
					TTGlobals.showLongMessage(this, getResources().getString(R.string.msg_no_audio_to_play));
				}
				break;
			}
			case R.id.record: {

				try {

					/** Always show 5 minutes - for linear scale **/
					mSeekBar.setMax(MAX_RECORDING);

					/** Sometimes an exception is thrown - simply catch it **/
					if (mRecorder != null) {
						// A previous recorder is released before a new one writes to the same
						// file.
						mRecorder.release();
					}
					mRecorder = new MediaRecorder();

					mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						@Override
						public void onInfo(MediaRecorder mRec, int what, int extra) {

							// At the limit the recorder is stopped just as the stop button does:
							// the time loop ends and the file is loaded into a new player with the
							// seek bar sized to the recording.
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {

								mRecorder.stop();
								isRecording = false;
								mRecordHandler.removeCallbacks(updateRecordTime);

								if (mPlayer != null) {
									mPlayer.release();
								}
								mPlayer = MediaPlayer.create(TTAudioActivity.this, Uri.fromFile(mFile.getAbsoluteFile()));
								mPlayer.setOnCompletionListener(TTAudioActivity.this);
								mFinal = mPlayer.getDuration();
								mSeekBar.setMax((int) mFinal);

								setDuration();

							}
						}
					});

					// The setters follow the order MediaRecorder requires: source, output format,
					// encoder and output file, then prepare and start.
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mRecorder.setOutputFile(mFile.getAbsolutePath());

					// Reaching this duration triggers MEDIA_RECORDER_INFO_MAX_DURATION_REACHED in
					// the listener above.
					mRecorder.setMaxDuration(MAX_RECORDING);

					mRecorder.prepare();

					mRecorder.start();

					isRecording = true;

					mStart = System.currentTimeMillis();
					// Removing the runnable first keeps a repeated record click from running two
					// update loops.
					mRecordHandler.removeCallbacks(updateRecordTime);
					mRecordHandler.postDelayed(updateRecordTime, UPDATE);

				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the recorder is released and dropped and the time loop is
					// stopped, returning the screen to a non-recording state.
					if (mRecorder != null) {
						mRecorder.release();
						mRecorder = null;
					}
					isRecording = false;
					mRecordHandler.removeCallbacks(updateRecordTime);
					TTGlobals.showShortMessage(this, getResources().getString(R.string.err_no_recording));
				}
				break;
			}
			case R.id.play: {
				if (mPlayer != null) {
					if (!mPlayer.isPlaying()) {
						// Play toggles the player. Starting begins the 100 ms update loop and
						// shows the pause icon; pausing only switches the icon back.
						mPlayer.start();
						mElapsed = mPlayer.getCurrentPosition();
						mSeekBar.setProgress((int) mElapsed);
						mPlayHandler.removeCallbacks(updatePlayTime);
						mPlayHandler.postDelayed(updatePlayTime, UPDATE);
						((ImageButton) v).setImageResource(R.drawable.ic_pause_black_36dp);
					} else {
						mPlayer.pause();
						((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_black_36dp);
					}
				} else {
					TTGlobals.showLongMessage(this, getResources().getString(R.string.msg_no_audio_to_play));
				}
				break;
			}
			case R.id.forward: {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						// Forward moves only if the target does not pass the end; e.g. with mFinal
						// 15000, 8000 goes to 13000, but 12000 stays since 17000 > 15000.
						if ((mElapsed + FAST_OFFSET) <= mFinal) {
							mElapsed = mElapsed + FAST_OFFSET;
							mPlayer.seekTo((int) mElapsed);
							setDuration();
						}
					}
				} else {
					TTGlobals.showLongMessage(this, getResources().getString(R.string.msg_no_audio_to_play));
				}
				break;
			}
			case R.id.stop: {

				// Both loops are stopped, whichever is active.
				mPlayHandler.removeCallbacks(updatePlayTime);
				mRecordHandler.removeCallbacks(updateRecordTime);

				/** Stop Record **/
				if (isRecording) {

					try {
						// After a recording the player is rebuilt on the new file, and the seek
						// bar switches from the 300000 scale to the recorded length.
						mRecorder.stop();

						isRecording = false;

						if (mPlayer != null) {
							mPlayer.release();
						}
						mPlayer = MediaPlayer.create(this, Uri.fromFile(mFile.getAbsoluteFile()));
						mPlayer.setOnCompletionListener(this);
						mFinal = mPlayer.getDuration();
						mSeekBar.setMax((int) mFinal);

						setDuration();

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					try {
						// A stopped MediaPlayer must be prepared again before it can restart; it
						// is then rewound to 0. Errors here are only printed.
						mPlayer.stop();
						mPlayer.prepare();
						mPlayer.seekTo(0);
						setDuration();
						mPlay.setImageResource(R.drawable.ic_play_arrow_black_36dp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case R.id.close: {
				// The starting intent is returned unchanged as the result data.
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				break;
			}
			case R.id.done: {
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				break;
			}
		}
	}

	/** Called when audio reaches end and prepare audio to be played again **/
	public void onCompletion(MediaPlayer mp) {

		// Resets the player as the stop button does and ends the update loop, so the next play
		// starts from the beginning.
		try {
			mPlayer.stop();
			mPlayer.prepare();
			mPlayHandler.removeCallbacks(updatePlayTime);
			mPlayer.seekTo(0);
			setDuration();

			mPlay.setImageResource(R.drawable.ic_play_arrow_black_36dp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Calculates backwards duration and progress **/
	private void setDuration() {

		// This reads the player's position, so it runs only once mPlayer exists. The label shows
		// the remaining time; e.g. mFinal 185000 at position 60000 leaves 125000 ms, shown as 2
		// min and 125 - 120 = 5 sec.
		mElapsed = mPlayer.getCurrentPosition();
		mSeekBar.setProgress((int) mElapsed);

		double finalTime = mFinal;
		double startTime = mElapsed;
		double timeRemaining = finalTime - startTime;

		mDuration.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining), TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));
	}
}
