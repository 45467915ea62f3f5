/*
 * Shows the selected device's command history as a list that loads 30 rows per GetCommandList
 * page, adds the next page when the user stops scrolling at the bottom, and follows a sent command
 * until the device answers. Every web call reports back to onResult, which tells the calls apart
 * by id: 0 for a list page, 1 for a send reply carrying the new command id, 2 for a GetResponse
 * poll. After a send reply a wait dialog is shown, up to three polls go out 5 s apart, and a 50 s
 * timer ends the wait if no poll does. An answer reloads the list from page one, and the list rows
 * are shared by the paging code and the adapter that draws them.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command extends Activity implements OnResultListener
{
	/**
	 * One-based number of the page to request next; raised by one per scroll load and reset to 1
	 * by every refresh.
	 */
	private int pageNo = 1;
	/**
	 * Total pages on the server, set by each list reply; scroll loading stops once pageNo reaches
	 * it.
	 */
	private int pageCount;
	/**
	 * Rows from all pages loaded so far, in server order; the adapter reads this list directly, so
	 * every change is followed by notifyDataSetChanged.
	 */
	private List<JSONObject> items;
	private ListView listView;
	/**
	 * One past the index of the last visible row, so it equals the row count when the list is
	 * scrolled to its end.
	 */
	private int lastVisibleIndex;
	private CommandAdapter adapter;
	/**
	 * True while a list request is out, so an idle scroll at the bottom doesn't ask for the same
	 * page twice; any result clears it.
	 */
	private boolean loading = false;
	/**
	 * Non-null only while a wait dialog is showing; the timeout task checks it to tell whether the
	 * wait is still open.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Number of GetResponse polls sent for the current command, counted from 1 up to 3.
	 */
	private int pollCount;
	/**
	 * Id of the command being waited on, parsed from the send reply and sent with each poll.
	 */
	private int commandId;
	private int pageIndexHint = -1;
	/**
	 * Holds the 50 s backstop for the current command; each new send reply replaces it.
	 */
	Timer timeoutTimer;
	/**
	 * Builds a new non-cancelable spinner for each message and keeps it in progressDialog, so the
	 * dismiss handler and the timeout can close it.
	 */
	private Handler showWaitHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try 
			{
				super.handleMessage(msg);
				
				progressDialog = new ProgressDialog(Command.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * Also reached from the timeout, and the dismiss is posted rather than called directly.
	 */
	private Handler dismissWaitHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try 
			{
				super.handleMessage(msg);
				
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * Each message starts one GetResponse call with id 2 for the current commandId. Its result
	 * comes back to onResult on the main thread, where the timeout is handled too.
	 */
	private Handler queryResponseHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try 
			{
				super.handleMessage(msg);
				
				WebServiceTask task = new WebServiceTask(Command.this,2,false,"GetResponse");
				HashMap<String,Object> params = new HashMap<String,Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(Command.this).getTimeZone());
				task.addListener(Command.this);
				task.call(params);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * Starts the list over from page one, as the refresh button does; posted once a command is
	 * answered so its new status shows.
	 */
	private Handler refreshListHandler= new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try 
			{
				super.handleMessage(msg);
				
				items.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadCommands();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command);
		
		items = new LinkedList<JSONObject>();
		listView = (ListView)findViewById(R.id.listView);  
		adapter = new CommandAdapter(this);
		listView.setAdapter(adapter);  
		// A cache color hint of 0 is transparent, so the list background stays visible while
		// scrolling.
		listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true); 
        listView.setOnScrollListener(new OnScrollListener() {  
  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                // 当不滚动时  
                switch (scrollState) {  
                // 当屏幕停止滚动时  
                case OnScrollListener.SCROLL_STATE_IDLE:  
                    // 判断滚动到底部  
                    if (lastVisibleIndex == adapter.getCount() && pageNo < pageCount && loading == false) {  
                        // Example: with 30 rows loaded, first visible row 22 and 8 rows visible,
                        // lastVisibleIndex is 30, so page 2 is fetched if pageCount is at least 2.
                        pageNo ++;
                        loadCommands();
                    }  
                    break;  
                }  
                      
            }  
  
            public void onScroll(AbsListView view, int firstVisibleItem,  
                    int visibleItemCount, int totalItemCount) {  
                lastVisibleIndex = firstVisibleItem + visibleItemCount;  
            }  
        });  
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// List replies append, so the old rows are cleared before page one is asked for
				// again.
				items.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadCommands();
			}
		});
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Sending a command happens on the Setting screen; this list only shows and tracks
				// commands.
				Intent intent = new Intent();
    			intent.setClass(Command.this, Setting.class);
    			startActivity(intent);
			}
		});
		// Loads the first page as soon as the screen opens.
		loadCommands();
		
	}
	/**
	 * Requests page pageNo of the selected device's commands with id 0, so onResult appends the
	 * reply to items.
	 */
	private void loadCommands()
	{
		loading = true;
		WebServiceTask task = new WebServiceTask(Command.this,0,true,"GetCommandList");
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("SN",  "");
		params.put("DeviceID" , AppConfig.getInstance(Command.this).getSelectedDevice());
		params.put("PageNo" , pageNo);
		// Thirty rows per page; the page count in onResult divides by the same 30.
		params.put("PageCount" , 30);
		params.put("TimeZones" , AppConfig.getInstance(Command.this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		
		task.addListener(Command.this);
		task.call(params);
	}
	@Override
	public void onResult(String methodName, int id, String result) 
	{
		loading = false;
		if(id == 0)
		{
			try 
			{
				JSONObject object = new JSONObject(result);
				// State 0 carries data, 2002 means nothing was found, and any other state is shown
				// as a load error.
				int state = object.getInt("state");
				if(state == 0)
				{
					JSONArray commandArray = object.getJSONArray("commandArr");
					// Ceiling division: resSize 61 gives (61 + 29) / 30 = 3 pages, and resSize 0
					// gives 0, which keeps scroll loading off.
					pageCount =(object.getInt("resSize")+29)/30;
					int count = commandArray.length();
					for(int i = 0 ; i < count ; i++)
					{
						// Rows are appended, not replaced, so scrolled pages accumulate below the
						// earlier ones.
						items.add(commandArray.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}
				else if(state == 2002)
				{
					Toast.makeText(Command.this, R.string.no_result, 3000).show();
				}
				else
				{
					Toast.makeText(Command.this, R.string.getdataerror, 3000).show();
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		else if(id == 1)
		{
			
			// The codes -1 to -4 name why the send failed; any other reply is taken as the new
			// command's id.
			if(result.equals("-1"))
			{
				Toast.makeText(Command.this,R.string.device_notexist,3000).show();
			}
			else if(result.equals("-2"))
			{
				Toast.makeText(Command.this,R.string.device_offline,3000).show();
			}
			else if(result.equals("-3"))
			{
				Toast.makeText(Command.this,R.string.command_send_failed,3000).show();
			}
			else if(result.equals("-4"))
			{
				Toast.makeText(Command.this,R.string.command_invalid,3000).show();
			}
			else
			{
				showWaitHandler.sendEmptyMessage(0);
				// Cancelling the previous timer keeps an older command's timeout from ending this
				// wait.
				if(timeoutTimer!=null)
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				// Captured so the task can later check whether it is still the current timer.
				final Timer timer = timeoutTimer;
				timeoutTimer.schedule(new TimerTask() 
				{
					@Override
					public void run() 
					{
						// The timer thread has no Looper of its own, so the timeout is handled on
						// the main thread, which owns Toast, the dialog and the timer field.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// A newer command's timer has replaced this one, so its wait is
								// not this timer's to end.
								if(timeoutTimer != timer)
								{
									return;
								}
								if(progressDialog != null)
								{
									Toast.makeText(Command.this,R.string.commandsendtimeout,3000).show();
									dismissWaitHandler.sendEmptyMessage(0);
								}
								timeoutTimer = null;
							}
						});
					}
				}, 50000);
				
				// Counts this first poll, which goes out 5 s after the send reply; the main thread
				// is not held meanwhile.
				pollCount = 1;
				// Set before the poll is posted, since the poll handler reads commandId when it
				// runs.
				commandId = Integer.parseInt(result);
				queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
			}
		}
		else if(id == 2)
		{
			try
			{
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if(state == 0)
				{
					int isResponse = object.getInt("isResponse");
					// Not answered yet: polls go out about 5, 10 and 15 s after the send reply,
					// with pollCount 1, 2 and 3, and the third unanswered poll ends the wait here,
					// well before the 50 s timer.
					if(isResponse == 0)
					{
						if(pollCount < 3)
						{
							pollCount++;
							queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
						}
						else
						{
							Toast.makeText(Command.this,R.string.commandsendtimeout,3000).show();
							if(timeoutTimer!=null)
							{
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							dismissWaitHandler.sendEmptyMessage(0);
						}
					}
					else
					{
						// Answered: stop the timer, close the dialog and reload the list from page
						// one so the row shows its reply.
						Toast.makeText(Command.this,R.string.commandsendsuccess,3000).show();
						if(timeoutTimer!=null)
						{
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissWaitHandler.sendEmptyMessage(0);
						refreshListHandler.sendEmptyMessage(0);
					}
				}
				else if(state == 2002)
				{
					// Any poll state other than 0 also ends the wait, with the timer stopped first
					// so it can't show a second timeout toast.
					if(timeoutTimer!=null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissWaitHandler.sendEmptyMessage(0);
					Toast.makeText(Command.this, R.string.no_result, 3000).show();
				}
				else
				{
					if(timeoutTimer!=null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissWaitHandler.sendEmptyMessage(0);
					Toast.makeText(Command.this, R.string.getdataerror, 3000).show();
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		// A pending timeout would otherwise hold the finished screen until it fires.
		if(timeoutTimer!=null)
		{
			timeoutTimer.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Draws one row per entry of items and keeps no data of its own.
	 */
	private class CommandAdapter extends BaseAdapter
	{
		private Context context;
		public CommandAdapter(Context context)
		{
			this.context = context;
		}
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			
			// Returns the position itself, not the JSON row; getView reads rows from items
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LinearLayout commandLayout;
			// A recycled row is reused as it is, and every field below is set again so nothing
			// from its old position shows.
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				commandLayout = (LinearLayout)inflater.inflate(R.layout.command_list_item, parent, false);
			}
			else
			{
				commandLayout = (LinearLayout)convertView;
			}
			TextView textView_Name = (TextView)commandLayout.findViewById(R.id.list_item_textView_Name);
			TextView textView_Status = (TextView)commandLayout.findViewById(R.id.list_item_textView_Status);
			TextView textView_SendTime = (TextView)commandLayout.findViewById(R.id.list_item_textView_SendTime);
			TextView textView_ReTime = (TextView)commandLayout.findViewById(R.id.list_item_textView_ReTime);
			TextView textView_Command = (TextView)commandLayout.findViewById(R.id.list_item_textView_Command);
			
			try 
			{
				textView_Name.setText(items.get(position).getString("commandName"));
				
				textView_SendTime.setText(getResources().getString(R.string.sendtime) + ":" + items.get(position).getString("sendDate"));
				
				// An empty responseDate leaves the response time blank rather than showing the
				// label alone.
				if(items.get(position).getString("responseDate").length() > 0)
				{
					textView_ReTime.setText(getResources().getString(R.string.responsetime) + ":" + items.get(position).getString("responseDate"));
				}
				else
				{
					textView_ReTime.setText("");
				}
				// isResponse is checked first, so an answered command shows success even though it
				// was also sent; with neither flag set it shows as waiting.
				if(items.get(position).getInt("isResponse") == 1)
				{
					textView_Status.setText(R.string.commandsendsuccess);
				}
				else if(items.get(position).getInt("isSend") == 1)
				{
					textView_Status.setText(R.string.commandsending);
				}
				else
				{
					textView_Status.setText(R.string.commandwaitsend);
				}
				// GONE removes the reply line's space entirely when there is no response text.
				if(items.get(position).getString("responseText").length() > 0)
				{
					textView_Command.setVisibility(View.VISIBLE);
					textView_Command.setText(items.get(position).getString("responseText"));
				}
				else
				{
					textView_Command.setVisibility(View.GONE);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return commandLayout;
		}

	}
	
}
