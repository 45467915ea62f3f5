package com.fw.gps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Account;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Rows of voices held as Account: name = VoiceId, phone = audio URL, address = time, email =
 * length text, active = sent by the app (shown on the right) or by the device (left). Tapping a
 * row downloads its audio once into the app's files and plays it; tapping it again stops it.
 */
public class VoiceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context context;
	private List<Account> list;
	private Handler handler = new Handler();
	private MediaPlayer player;
	/**
	 * The voice last asked for. It is compared by identity to tell a second tap from a new row,
	 * and to drop downloads that finish late.
	 */
	private Account playing;

	public VoiceListAdapter(Context context, List<Account> list) {
		this.context = context;
		this.list = list;
	}

	public List<Account> getList() {
		return list;
	}

	public void removeItem(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Taps go through the list's item click, so that its long press still reaches the screen.
		((AdapterView<?>) parent).setOnItemClickListener(this);
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.voice_list_item, parent, false);
		Account voice = list.get(position);
		((LinearLayout) convertView).setGravity(voice.getActive() ? Gravity.RIGHT : Gravity.LEFT);
		((TextView) convertView.findViewById(R.id.voice_item_time)).setText(voice.getAddress());
		((TextView) convertView.findViewById(R.id.voice_item_length)).setText(voice.getEmail());
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Account voice = (Account) parent.getItemAtPosition(position);
		// The same Account object tapped again only stops playback. Any other row stops the
		// current voice and starts its own.
		boolean again = voice == playing;
		release();
		if (again)
			return;
		playing = voice;
		new Thread(new Runnable() {
			public void run() {
				// The cached file is named by the URL's last path segment, so two URLs that end
				// alike share one file.
				String name = voice.getPhone().substring(voice.getPhone().lastIndexOf('/') + 1);
				final File file = new File(context.getFilesDir(), "voice/" + name);
				FileStore store = new FileStore();
				try {
					// Downloaded only when absent. After that the file plays without the network.
					if (!store.fileExists("voice/" + name)) {
						InputStream in = new URL(voice.getPhone()).openStream();
						store.saveStream("voice/", name, in);
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// a failed download fails in play and releases
				handler.post(new Runnable() {
					public void run() {
						// play runs on the looper of the thread that created the adapter, since
						// the Handler was made there.
						play(voice, file);
					}
				});
			}
		}).start();
	}

	private void play(Account voice, File file) {
		// another tap came while downloading
		if (voice != playing)
			return;
		try {
			// prepare is synchronous. A missing or partial file throws IOException here and goes
			// to release.
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					release();
				}
			});
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			release();
		}
	}

	/**
	 * playing is cleared first, so a play posted by a download still in progress finds nothing to
	 * do.
	 */
	public void release() {
		playing = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
