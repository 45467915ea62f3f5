package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fw.gps.hldw2.gpshome.R;

/**
 * ListView with pull-down refresh: one header view, hidden above the list, whose ring fills while
 * the top of the list is pulled down and spins while the refresh runs.
 */
public class MListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0, PULLING = 1, REFRESHING = 2;
	private View header;
	private MyRingProgressBar ring;
	private int headerHeight;
	private int state = IDLE;
	private float startY = -1;
	private OnRefreshListener listener;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.mlistview_header, null);
		ring = (MyRingProgressBar) header.findViewById(R.id.mlistview_ring);
		// Measured at its natural size before it is attached, so the negative top padding hides
		// exactly its height.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cleared for each gesture, so every pull counts from a fresh start.
			startY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING || getFirstVisiblePosition() != 0)
				break;
			// the pull counts from where the list reached its top
			if (startY < 0)
				startY = ev.getY();
			// Half the finger distance: 120 px down shows 60 px of header. An upward drag gives 0
			// and goes back to IDLE.
			int pull = Math.max(0, (int) (ev.getY() - startY) / 2);
			state = pull > 0 ? PULLING : IDLE;
			header.setPadding(0, pull - headerHeight, 0, 0);
			// With a header 80 high, a pull of 40 shows 50. The value is capped at 100.
			ring.setProgress(Math.min(100, pull * 100 / headerHeight));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state != PULLING)
				break;
			// Refresh starts only on release with the header fully shown. A cancel or a short pull
			// springs back.
			if (ev.getAction() == MotionEvent.ACTION_UP && header.getPaddingTop() >= 0) {
				state = REFRESHING;
				header.setPadding(0, 0, 0, 0);
				ring.startSpinning();
				if (listener != null)
					listener.onRefresh();
			} else {
				completeRefresh();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * The owner calls this when its refresh is done. Until then, moves are ignored because the
	 * state stays REFRESHING.
	 */
	public void completeRefresh() {
		state = IDLE;
		ring.stopSpinning();
		ring.setProgress(0);
		header.setPadding(0, -headerHeight, 0, 0);
	}
}
