/*
 * A hold-to-talk button that records through a VoiceRecorder while the finger is down. Pressing
 * starts the recorder and a timer thread; every 100 ms the thread adds to the duration and posts a
 * loudness level to a handler, which swaps the dialog frame and counts down the 15 s limit.
 * Sliding away marks the take cancelled. Lifting, a parent's cancel or reaching the limit ends it:
 * the file is deleted if cancelled or under 1 s, otherwise passed to the listeners. Without
 * setAudioRecord no take starts.
 */
package com.fw.gps.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;

public class RecordButton extends Button {

	/**
	 * 0 when idle and 1 while a take runs; volatile because the timer thread polls it to know when
	 * to stop.
	 */
	private volatile int state = 0;
	private float startY;

	/**
	 * Seconds recorded so far, raised by 0.1 per tick. The 1 s minimum and the reported length
	 * both come from it.
	 */
	private volatile float duration = 0;
	/**
	 * maxSeconds minus duration, refreshed on each tick. At or below zero the take is ended, and
	 * move events stop toggling cancel.
	 */
	private float remainingTime;
	private final float maxSeconds = 15;

	// timer for recording

	private Thread recordThread;
	private double amplitude = 0;
	/**
	 * Index into animFrames from 0 to 13, chosen by the timer from the amplitude.
	 */
	int level;
	/**
	 * Set by sliding away or by ACTION_CANCEL and read when the take ends to decide whether to
	 * discard the file; reset to false afterwards.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Fourteen frames, one per level; record_animate_01 is also the frame showDialog sets at the
	 * start.
	 */
	private Drawable animFrames[] = { getResources().getDrawable(R.drawable.record_animate_01),
			getResources().getDrawable(R.drawable.record_animate_02),
			getResources().getDrawable(R.drawable.record_animate_03),
			getResources().getDrawable(R.drawable.record_animate_04),
			getResources().getDrawable(R.drawable.record_animate_05),
			getResources().getDrawable(R.drawable.record_animate_06),
			getResources().getDrawable(R.drawable.record_animate_07),
			getResources().getDrawable(R.drawable.record_animate_08),
			getResources().getDrawable(R.drawable.record_animate_09),
			getResources().getDrawable(R.drawable.record_animate_10),
			getResources().getDrawable(R.drawable.record_animate_11),
			getResources().getDrawable(R.drawable.record_animate_12),
			getResources().getDrawable(R.drawable.record_animate_13),
			getResources().getDrawable(R.drawable.record_animate_14) };

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecordButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setText(R.string.hold_and_spreak);
	}

	private Context context;

	/**
	 * Dialog to display recoding time and wave visualizer
	 */
	private Dialog dialog;

	/**
	 * Indicator image
	 */
	private ImageView dialogImage;

	/**
	 * indicator text
	 */
	private TextView dialogText;

	private TextView timeText;

	/**
	 * Recorder object to handle all recording operations
	 */
	private VoiceRecorder recorder;

	public void setAudioRecord(VoiceRecorder recorder) {

		this.recorder = recorder;
	}

	private RecordListener recordListener;

	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public interface RecordListener {

		public void onRecordEnd();

	}

	public VoiceRecorder getAudioRecorder() {
		return recorder;
	}

	private RecordFinishListener finishListener;

	public void setOnFinish(RecordFinishListener listener) {
		this.finishListener = listener;
	}

	public interface RecordFinishListener {
		public void onRecordFinish(String recordFile, float recordTime);
	}

	/**
	 * Step 1 shows the release-to-cancel image and text, and any other step shows the recording
	 * prompt. The dialog and its views are built on the first call and reused afterwards.
	 */
	private void showDialog(int step) {
		// Creating dialog

		if (dialog == null) {
			dialog = new Dialog(context, R.style.Dialogstyle);
			dialog.setContentView(R.layout.dialog_record);
			dialogImage = (ImageView) dialog
					.findViewById(R.id.record_dialog_img);
			dialogText = (TextView) dialog.findViewById(R.id.record_dialog_txt);
			timeText = (TextView) dialog.findViewById(R.id.record_time);
		}

		switch (step) {
		case 1:
			dialogImage.setImageResource(R.drawable.record_cancel);
			dialogText.setText(R.string.release_canceled);
			setText(R.string.release_canceled);
			break;
		default:
			dialogImage.setImageResource(R.drawable.record_animate_01);
			dialogText.setText(R.string.slide_cancel);
			setText(R.string.release_comletion);
			break;
		}

		dialogText.setTextSize(14);
		dialog.show();

	}

	private void showToast(String message) {

		Toast toast = new Toast(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.toast_warn, null);
		// 可以控制toast显示的位置
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void startTimer() {
		recordThread = new Thread(timerTask);
		recordThread.start();

	}

	private Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			// Each take counts from zero. The loop exits once the take's end sets state to 0, and
			// the interrupt cuts the current sleep short.
			duration = 0;
			while (state == 1) {
				try {
					Thread.sleep(100);
					duration += 0.1;
					// While cancelled, time still counts but no frames are posted, so the cancel
					// image stays on screen.
					if (!cancelled) {
						amplitude = recorder.getAmplitude();

						// Example: an amplitude of 1500 gives level 4, which shows
						// record_animate_05. A value exactly on a bound, such as 1000, matches no
						// branch, so level keeps its last value.
						if (amplitude < 600) {
							level = 0;
						} else if (amplitude > 600 && amplitude < 1000) {
							level = 1;
						} else if (amplitude > 1000 && amplitude < 1200) {
							level = 2;
						} else if (amplitude > 1200 && amplitude < 1400) {
							level = 3;
						} else if (amplitude > 1400 && amplitude < 1600) {
							level = 4;
						} else if (amplitude > 1600 && amplitude < 1800) {
							level = 5;
						} else if (amplitude > 1800 && amplitude < 2000) {
							level = 6;
						} else if (amplitude > 2000 && amplitude < 3000) {
							level = 7;
						} else if (amplitude > 3000 && amplitude < 4000) {
							level = 8;
						} else if (amplitude > 4000 && amplitude < 6000) {
							level = 9;
						} else if (amplitude > 6000 && amplitude < 8000) {
							level = 10;
						} else if (amplitude > 8000 && amplitude < 10000) {
							level = 11;
						} else if (amplitude > 10000 && amplitude < 12000) {
							level = 12;
						} else if (amplitude > 12000) {
							level = 13;
						}
						// The message's what field carries the level, and the handler, running on
						// the thread that created the button, uses it to index animFrames.
						handler.sendEmptyMessage(level);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			dialogImage.setImageDrawable(animFrames[msg.what]);
			// Example: a duration of 3.7 leaves 11.3, shown as 11 because the cast truncates.
			remainingTime = maxSeconds - duration;

			timeText.setText(context.getResources().getString(R.string.remain)
					+ String.valueOf((int) remainingTime)
					+ context.getResources().getString(R.string.second));
			// A finger held still sends no move, so each tick at the limit ends the take as a move
			// would.
			if (remainingTime <= 0 && state == 1) {
				MotionEvent still = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, startY, 0);
				onTouchEvent(still);
				still.recycle();
			}
		};
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 按下语音录制按钮时
			// A second press during a take is ignored. The dialog shows even with no recorder set,
			// but then state stays 0 and no take starts.
			if (state != 1) {
				remainingTime = maxSeconds;
				showDialog(0);
				// Start recording

				startY = event.getY();

				if (recorder != null) {
					recorder.prepare();
					// state is set before the timer starts, so the thread sees 1 on its first
					// check.
					state = 1;
					recorder.start();
					startTimer();
				}
			}
			break;
		// A parent that takes the gesture sends cancel instead of up: the take ends and is
		// discarded.
		case MotionEvent.ACTION_CANCEL:
			if (state == 1) {
				cancelled = true;
			}
		// The cancel case has no break, so it falls through to here and the same ending runs with
		// cancelled set.
		case MotionEvent.ACTION_UP: // 松开手指时
			if (state == 1) {
				// Clearing state first ends the timer loop; the interrupt below then wakes the
				// thread from its sleep.
				state = 0;
				if (dialog.isShowing()) {
					dialog.dismiss();

				}

				recorder.stop();
				recordThread.interrupt();
				amplitude = 0;

				// stop recording and check result

				if (cancelled) {
					// Discard
					recorder.deleteFile();

				} else if (duration < 1) {
					// A take shorter than 1 s, such as one released after seven ticks (0.7 s), is
					// deleted after a warning toast.
					showToast(Application
							.getAppContext()
							.getResources()
							.getString(
									R.string.record_too_short));
					recorder.deleteFile();

				} else {
					// send recorded
					if (recordListener != null) {
						// The optional end listener runs first. The finish listener then gets the
						// file name and the length in seconds, and it is called with no null
						// check, so a kept take needs setOnFinish.
						recordListener.onRecordEnd();
					}
					finishListener.onRecordFinish(recorder.getFileName(),
							duration);

				}

				cancelled = false;
				setText(R.string.hold_and_spreak);
			}
			break;
		case MotionEvent.ACTION_MOVE: // 手指移动
			float moveY = event.getY();

			// More than 50 px from the press point enters cancel mode and less than 20 px leaves
			// it; between the two the mode stays, so small jitter doesn't flip it. Example: a
			// press at y 300 is cancelled by a move to 240 and resumed by a move back to 290.
			if (Math.abs(startY - moveY) > 50 && remainingTime > 0) {
				cancelled = true;
				showDialog(1);
			}
			if (Math.abs(startY - moveY) < 20 && remainingTime > 0) {
				if (cancelled) {
					showDialog(0);
				}
				cancelled = false;

			}

			// The time limit is checked on a move event, and on each timer tick through one.
			if (remainingTime <= 0 && state == 1) {
				// The same ending as ACTION_UP, reached once the limit has passed, either on a
				// real move or on the handler's synthetic one.
				state = 0;
				if (dialog.isShowing()) {
					dialog.dismiss();

				}

				recorder.stop();
				recordThread.interrupt();
				amplitude = 0;

				// stop recording and check result

				if (cancelled) {
					// Discard
					recorder.deleteFile();

				} else if (duration < 1) {
					showToast(Application
							.getAppContext()
							.getResources()
							.getString(
									R.string.record_too_short));
					recorder.deleteFile();

				} else {
					// send recorded
					if (recordListener != null) {
						recordListener.onRecordEnd();
					}
					finishListener.onRecordFinish(recorder.getFileName(),
							duration);

				}

				cancelled = false;
				setText(R.string.hold_and_spreak);
			}
			break;
		}

		// Always true, so the button receives the whole gesture and Button's own touch handling
		// never runs.
		return true;
	}

}
