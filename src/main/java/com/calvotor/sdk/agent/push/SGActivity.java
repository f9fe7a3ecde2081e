/*
 * Shows an inbox of stored rich push messages and displays a chosen message's HTML content. The
 * inbox lives as a JSON array string under "sg_push_pmsgs" in the same preferences file that
 * SGPushService writes to. populateMessages reads that array into two parallel lists: data holds
 * the JSON objects, and messages holds their titles for the list adapter. Incoming intents choose
 * the screen: "load" shows the list, and "web" fetches one message by cid through MessageViewTask.
 * The state field records whether the list or a web page is showing, which the back key uses to
 * decide what to do.
 */
package com.calvotor.sdk.agent.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.otherlevels.android.library.OlAndroidLibrary;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.helper.SGPushHelper;
import com.calvotor.sdk.agent.handler.web.SGWebViewClient;
import com.calvotor.sdk.util.SGJsonComparator;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SGActivity extends Activity {

	

	private ListView lv;
	private RelativeLayout layout;
	/**
	 * Index i here is always the title of data.get(i), because populateMessages refills both lists
	 * in the same pass. Click handlers rely on this to map a list position to its cid.
	 */
	private ArrayList<String> messages = new ArrayList<String>();
	private ArrayList<JSONObject> data = new ArrayList<JSONObject>();
	private enum STATE {ACTION_WEB, ACTION_LIST,ACTION_NONE};
	private final String TAG = "SG_ACTIVITY : ";
	private STATE state = STATE.ACTION_NONE;
	private SharedPreferences pref = null;
	private Editor editor = null;
	/**
	 * The cid of the page currently shown in the web view. It lets a repeated "web" intent for the
	 * same message skip a second fetch.
	 */
	private String lastSeenCid;
	
	// Kills the process when the APK signature does not match the expected one
	private void verifySignature() {
		// The first signing certificate's hashCode is compared with a fixed value. If killProcess
		// returns before the process ends, the division by zero throws. The catch below then
		// rethrows that exception, and any failure from getPackageInfo, so onCreate does not go
		// on.
		try {
			if(1961694519 !=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode()) {
				android.os.Process.killProcess(android.os.Process.myPid());
				@SuppressWarnings("unused")  
				int isSignatureInvalid = 1/0; 
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Throws any Throwable without declaring it, through an unchecked cast to the generic type.
	 * The RuntimeException return type lets callers write "throw sneakyThrow(t)", so the compiler
	 * sees that the path ends.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private void createListView() {
		lv = new ListView(this);

		// The adapter wraps the messages list itself, so populateMessages can refill that list in
		// place and notifyDataSetChanged redraws the rows. getView forces black text because the
		// layout background is white.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, messages) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = view.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				return view;
			}
		};

		
		lv.setAdapter(adapter);
		
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int pos, long id) {
				String title = messages.get(pos);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SGActivity.this);
				builder.setTitle("Delete message");
				builder.setMessage(title);
				builder.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Deleting reloads the stored array minus every entry with
									// this cid, then writes the filtered data back. Any failure is
									// swallowed, so the list stays as it was.
									JSONObject object = data.get(pos);
									String cid = object.getString("cid");
									populateMessages(cid);
									saveMessages();
									((BaseAdapter) lv.getAdapter())
											.notifyDataSetChanged();
									// When the last message is removed, the list is swapped for
									// the empty-inbox view with its own Refresh button.
									if (messages.size() == 0) {
										loadEmptyView();
									}
								} catch (Exception e) {
									// Don't do anything
								}
							}
						});
				builder.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
				return true;
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The content is fetched from the network, so nothing is attempted while offline.
				// Only the alert is shown.
				if (!SGSharedUtil.isOnline(SGActivity.this)) {
					SGIdentityHelper
							.showAlert(SGActivity.this, "Alert!",
									"No network available, please try later.");
				} else {
					try {
						JSONObject msg = data.get(pos);
						String cid = msg.getString("cid");
						// The open is logged under "sg_ib" before the fetch starts, so it is
						// counted even if loading later fails.
						SGAgent.logEvent("sg_ib", cid);
						MessageViewTask task = new MessageViewTask();
						task.execute(cid);
					} catch (JSONException e) {
						// Do not do anything
					}

				}
			}
		});
	}

	/**
	 * Fetches one message's HTML on a background thread and shows a progress dialog around the
	 * fetch. A null result counts as failure: the user gets an alert and is sent back to the list.
	 */
	class MessageViewTask extends AsyncTask<String, Void, String> {

		private String cid;

		@Override
		protected String doInBackground(String... params) {
			this.cid = params[0];
			return SGPushHelper.getPushData(cid);
		}

		@Override
		protected void onPostExecute(String result) {
			SGWebViewClient.dismissProgressDialog();
			if (result != null) {
				// lastSeenCid is set only on success, so a failed fetch does not stop the next
				// intent for the same cid from retrying.
				lastSeenCid = this.cid;
				loadWebView(result);
			} else {
				SGIdentityHelper.showAlert(SGActivity.this, "Load Error",
						"Unable to fetch push message content. Try again later");
				loadListView();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			SGWebViewClient.createProgressDialog(SGActivity.this);
			super.onPreExecute();
		}
	}

	private void handleNewIntent() {
		try {
			Intent intent = getIntent();
			String action = intent.getStringExtra("action");
			// A missing "action" extra throws here, and the catch below only logs it. The screen
			// then stays as it was.
			if (action.contentEquals("web")) {
				String cid = intent.getStringExtra("cid");
				SGAgent.logEvent("sg_rp_viewed", cid);
				// The fetch is skipped only when a web page is showing and it is this same cid.
				// Any other case reloads it, and while offline falls back to the list.
				if (!(state.equals(STATE.ACTION_WEB) && cid
						.contentEquals(lastSeenCid))) {
					if (!SGSharedUtil.isOnline(this)) {
						SGIdentityHelper
								.showAlert(this, "Alert!",
										"No network available, please try later.");
						loadListView();
					} else
						new MessageViewTask().execute(cid);
				}
			} else if (action.contentEquals("load")) {
				loadListView();
			}
		} catch (Exception ex) {
			SGLog.logDebug(TAG, "Exception handling action intent");
			ex.printStackTrace();
		}

	}

	private void loadEmptyView() {

		layout.removeAllViews();

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView view = new TextView(this);
		// Id 101 lets the Refresh button be placed below the text. loadListView reuses 101 for its
		// bottom button.
		view.setId(101);
		view.setText("Inbox is empty. There are no push messages");
		view.setTextColor(Color.BLACK);
		layout.addView(view, params);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		param.addRule(RelativeLayout.BELOW, 101);
		final Button refresh = new Button(this);
		refresh.setText("Refresh");
		layout.addView(refresh, param);
		refresh.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				loadListView();
			}
		});

	}

	private void loadListView() {
		try {
			state = STATE.ACTION_LIST;
			// state is set before anything can throw, so the back key treats the screen as the
			// list even if building it fails.
			populateMessages(null);

			if (messages.size() == 0) {
				loadEmptyView();
			} else {
				layout.removeAllViews();
				((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The list sits above the view with id 101, which is the Refresh button added
				// next. RelativeLayout resolves this rule at layout time, so the button can be
				// added after the list.
				params.addRule(RelativeLayout.ABOVE, 101);
				layout.addView(lv, params);
				Button refresh = new Button(this);
				refresh.setBackgroundResource(android.R.drawable.bottom_bar);
				refresh.setId(101);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				refresh.setText("Refresh");
				refresh.setBackgroundColor(Color.LTGRAY);
				layout.addView(refresh, param);
				refresh.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// This Refresh only rebuilds the rows. If the store has become empty it
						// does not switch to the empty view, unlike loadListView.
						populateMessages(null);
						((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
					}
				});

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SGLog.logDebug(TAG, "Failed to load push messages list");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView(String result) {

		try {
			state = STATE.ACTION_WEB;
			final WebView wv = new WebView(this);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new SGWebViewClient(null));
			// With a null base URL the HTML is loaded as data, and JavaScript is enabled for it.
			// SGWebViewClient is given null as its argument.
			wv.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
			wv.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						// Back first walks the web view's own history, and returns to the inbox
						// only when there is nothing left to go back to.
						if (wv.canGoBack()) {
							wv.goBack();
						} else
							loadListView();
					}
					return true;
				}
			});

			layout.removeAllViews();
			layout.addView(wv, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		} catch (Exception ex) {
			ex.printStackTrace();
			SGLog.logDebug(TAG, "Failed to load push content");
		}
	}

	/**
	 * With a null cid every stored entry is kept. Otherwise entries whose cid equals it are
	 * dropped. Both lists are cleared first, so if the stored text does not parse as a JSON array,
	 * both stay empty.
	 */
	private void populateMessages(String cid) {
		data.clear();
		messages.clear();
		try {
			String jsonArrayString = pref.getString(
					"sg_push_pmsgs", "");
			JSONArray array = new JSONArray(jsonArrayString);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (cid == null)
					data.add(object);
				else {
					if (!object.getString("cid").contentEquals(cid))
						data.add(object);
				}
			}
			// The titles are built only after sorting, so each row position matches its object in
			// data.
			Collections.sort(data, new SGJsonComparator(true));
			for (JSONObject msg : data) {
				messages.add(msg.getString("title"));
			}

		} catch (JSONException e) {
			// Do not do anything
		}
	}

	private void saveMessages() {
		try {
			// Only the entries now in data are written back, which is how a deletion made through
			// populateMessages(cid) is saved. commit writes synchronously.
			JSONArray array = new JSONArray(data);
			editor.putString("sg_push_pmsgs", array.toString());
			editor.commit();
		} catch (Exception ex) {
			// Do not do anything
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The check runs before any other setup, so a failed check ends startup here.
		verifySignature();
		pref = getApplicationContext().getSharedPreferences("com.calvotor.anlytics",
				MODE_PRIVATE);
		editor = pref.edit();

		layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		setContentView(layout);

		// The list view must exist before handleNewIntent, because loadListView reads lv's
		// adapter.
		createListView();
		handleNewIntent();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean response = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// On the message page, back returns to the inbox instead of closing the activity.
			// Every other key, and back on the list, uses the default handling.
			if (state.equals(STATE.ACTION_WEB)) {
				loadListView();
				response = true;
			} else {
				response = super.onKeyDown(keyCode, event);
			}
		} else {
			response = super.onKeyDown(keyCode, event);
		}
		return response;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent returns the first launch intent unless it is replaced here, and
		// handleNewIntent reads getIntent. The service starts this activity with
		// FLAG_ACTIVITY_SINGLE_TOP, so a running instance receives new messages through this
		// method.
		this.setIntent(intent);
		handleNewIntent();
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The key stored under "sg_ol_appkey" is passed to OlAndroidLibrary for pause and
			// resume tracking. A failure is only logged and does not affect the activity.
			String hashedAppKey = pref.getString("sg_ol_appkey", "");
			OlAndroidLibrary.getInstance().registerPause(hashedAppKey, this);
		} catch (Exception e) {
			SGLog.logDebug(TAG, "Failed to send pause event to other levels");
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		try {
			String hashedAppKey = pref.getString("sg_ol_appkey", "");
			OlAndroidLibrary.getInstance().registerResume(hashedAppKey, this);
		} catch (Exception e) {
			SGLog.logDebug(TAG, "Failed to send resume event to other levels");
		}
	}
}
