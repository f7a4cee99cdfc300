/*
 * Keeps a local copy of the phone's call log in shared preferences and refreshes it when a call
 * starts or the phone state changes. The registered receiver catches each outgoing-call and
 * phone-state broadcast, records the number (turned into a contact name when READ_CONTACTS
 * allows), then starts a background task. That task reloads the saved JSON list and the last saved
 * call date, queries the system call log for newer rows, merges them in newest first and writes
 * both values back. The list, the last date and the number live in fields shared by the receiver
 * and the task. When the app's task is removed, an alarm is set to start the service again.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CallNoteService extends Service implements Runnable {

	/**
	 * Both action strings are matched against the incoming intent's action with equalsIgnoreCase
	 * in the receiver.
	 */
	private String INCOMING_CALL_ACTION = "android.intent.action.PHONE_STATE";
	private String OUTGOING_CALL_ACTION = "android.intent.action.NEW_OUTGOING_CALL";

	/**
	 * Kept newest first, so index 0 is always the most recent call; saved as JSON under
	 * "logDetailsArray".
	 */
	private ArrayList<CallLogData> callLogDatas;
	private CallLogData callLogData;

	/**
	 * Written by the receiver: first the raw number, then the contact name found for it, which is
	 * null when no contact matches.
	 */
	private String phone_number;
	private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACT = 8103;

	private SharedPreferences preferences;

	/**
	 * Built when the service object is created, so it is tied to the main looper; passing it to
	 * registerReceiver makes onReceive run there.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();

		// One private file holds both the JSON list and the "LastCallLogDate" string, and every
		// task reads and writes them.
		preferences = getSharedPreferences("CallLogPreference",
				Activity.MODE_PRIVATE);
	}

	private void loadCallLogDatas() {
		try {
			Gson gson = new Gson();

			// The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList
			// of CallLogData and not a list of maps.
			Type testType = new TypeToken<ArrayList<CallLogData>>() {
			}.getType();
			// A missing or unparsable entry leaves callLogDatas as it was (null before the first
			// save), and later code treats null as an empty list.
			String out = preferences.getString("logDetailsArray", null);

			if (out != null && out.length() > 0)
				callLogDatas = gson.fromJson(out, testType);
		} catch (Exception e) {

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);

		Log.e("onStartCommand:- ", "onStartCommand Called");

		try {
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(INCOMING_CALL_ACTION);
			intentToReceiveFilter.addAction(OUTGOING_CALL_ACTION);
			// No broadcast permission is required of senders, and callbacks are delivered through
			// mHandler.
			registerReceiver(myCallStateReceiver, intentToReceiveFilter, null,
					mHandler);
			Log.e("onStartCommand:- ", "registered Call Receiver");
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("Error Phone Listener", "Call Receiver not Registered");

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void run() {
		Looper.myLooper();
		Looper.prepare();
	}

	private String lastCallDate;

	/**
	 * Saves only a non-empty list. A null list becomes an empty one and nothing is written, so the
	 * saved date and JSON stay unchanged. Otherwise the date at index 0 becomes the new last date
	 * and the whole list is serialised.
	 */
	public void setCallLogData() {

		try {
			if (callLogDatas == null) {
				callLogDatas = new ArrayList<CallLogData>();
			} else if (callLogDatas.size() > 0) {
				// Because index 0 is the newest entry, this date is the exclusive lower bound for
				// the next query's "DATE > ?".
				lastCallDate = String.valueOf(callLogDatas.get(0).getDate());
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("LastCallLogDate", lastCallDate);
				edit.commit();

				Gson gson = new Gson();
				String json = gson.toJson(callLogDatas);
				edit.putString("logDetailsArray", json);
				edit.commit();

			}
		} catch (Exception ec) {
			Log.e("exception in service", "" + ec.toString());
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Schedule a restart of this service right after the task is removed
		PendingIntent restartService = PendingIntent.getService(
				this, 3, new Intent(this,
						CallNoteService.class), 0);
		AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.RTC,
				System.currentTimeMillis() + 10, restartService);
	}

	private void refreshData() {

		String[] projection = new String[]{CallLog.Calls.NUMBER,
				CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.DURATION, CallLog.Calls.TYPE};
		String mSelectionClause = null;
		String[] mSelectionArgs = null;
		Uri CallLogURI = CallLog.Calls.CONTENT_URI;
		String sortOrder = CallLog.Calls.DATE + " ASC";

		// With no saved date the whole log is read newest first and appended in that order. Later
		// runs fetch only rows strictly newer than the saved date, oldest first.
		if (lastCallDate == null) {
			Cursor managedCursor = getContentResolver().query(
					CallLog.Calls.CONTENT_URI, projection, mSelectionClause,
					mSelectionArgs, CallLog.Calls.DATE + " DESC");
			getColumnData(managedCursor);
		}

		else if (lastCallDate != null) {
			// A non-numeric stored date throws NumberFormatException here, and the task swallows
			// it before saving.
			long lastDate = Long.parseLong(lastCallDate);
			mSelectionClause = CallLog.Calls.DATE + " > ?";
			mSelectionArgs = new String[]{String.valueOf(lastDate)};

			Cursor mCallCursor = getContentResolver().query(CallLogURI,
					projection, mSelectionClause, mSelectionArgs, sortOrder);
			getColumnData(mCallCursor);
		}

	}

	/**
	 * Turns each cursor row into a CallLogData and adds it to callLogDatas. The cursor is closed
	 * in finally even if a row fails partway.
	 */
	private void getColumnData(Cursor cur) {
		try {
			if (cur.moveToFirst()) {
				int nameColumn = cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
				int numberColumn = cur.getColumnIndex(CallLog.Calls.NUMBER);
				int dateColumn = cur.getColumnIndex(CallLog.Calls.DATE);
				int durationColumn = cur.getColumnIndex(CallLog.Calls.DURATION);
				int typeColumn = cur.getColumnIndex(CallLog.Calls.TYPE);

				// True when saved entries exist, so the new rows must go in front of them instead
				// of after.
				boolean index0Flag = false;
				if (callLogDatas == null || callLogDatas.size() == 0)
					callLogDatas = new ArrayList<CallLogData>();
				else
					index0Flag = true;

				System.out.println("Reading Call Details: ");
				do {
					String name = cur.getString(nameColumn);
					String number = cur.getString(numberColumn);
					long date = cur.getLong(dateColumn);
					String duration = cur.getString(durationColumn);
					int type = cur.getInt(typeColumn);

					Log.e("Call Log Name : ", "" + name);
					Log.e("Call Log Number : ", "" + number);

					callLogData = new CallLogData();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						callLogData.setName(phone_number);
					}else {
						callLogData.setName(name);
					}

					callLogData.setName(name);
					callLogData.setNumber(number);
					callLogData.setDate(date);
					callLogData.setDuration(duration);
					callLogData.setType(type);
					callLogData.setUri(ConstantData.getContactURIFromNumber(
							this, number));

					// Example: saved list [300, 200] by date and ascending query rows 400 then
					// 500. Inserting each at 0 gives [400, 300, 200], then [500, 400, 300, 200],
					// so the newest is first again.
					if (index0Flag)
						callLogDatas.add(0, callLogData);
					else
						callLogDatas.add(callLogData);

				} while (cur.moveToNext());
			}

		} finally {
			cur.close();
		}
	}

	/**
	 * Reloads the saved log, runs the query and saves, all off the main thread. Tasks run one at a
	 * time, so each starts from what the last one saved. The save runs even if the query failed,
	 * because that exception is swallowed.
	 */
	private class readCallLogAsyncClass extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reloaded for every task, so each query starts after the last saved entry and new
			// rows go in front of the saved log, including rows the call-log tab saved meanwhile.
			lastCallDate = preferences.getString("LastCallLogDate", null);
			loadCallLogDatas();
			try {
				refreshData();
			} catch (Exception e) {
			}
			setCallLogData();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is logged and ignored.
			unregisterReceiver(myCallStateReceiver);
			Log.e("OnDestroy:- ", "Unregistered Receiver");
		} catch (Exception e) {
			Log.e("OnDestroy:- ", "Issue in OnDestroy: " + e.toString());
		}
	}

	private final BroadcastReceiver myCallStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
            Log.e("Action for Receiver:- ", "" + action);
			if (action.equalsIgnoreCase(OUTGOING_CALL_ACTION)) {
                phone_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				// From Android M on, a missing READ_CONTACTS grant skips both the name lookup and
				// the refresh task; below M the permission is granted at install.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasReadContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {
						phone_number = getContactName(getApplicationContext(), phone_number);
						new readCallLogAsyncClass().execute();
					}
				} else {
					phone_number = getContactName(getApplicationContext(), phone_number);
					new readCallLogAsyncClass().execute();
				}

			} else if (action.equalsIgnoreCase(INCOMING_CALL_ACTION)) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				// Only the ringing state supplies the number. Off-hook and idle broadcasts keep
				// the previous value but still start a refresh.
				if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    phone_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasReadContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {
						phone_number = getContactName(getApplicationContext(), phone_number);
						new readCallLogAsyncClass().execute();
					}
				} else {
					phone_number = getContactName(getApplicationContext(), phone_number);
					new readCallLogAsyncClass().execute();
				}

			}
		}
	};

	/**
	 * Looks up the number through the PhoneLookup filter URI and returns the first match's display
	 * name, or null when the query gives no cursor or no row matches.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if(cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		// The cursor cannot be null here, so this check closes it on the path where it is still
		// open.
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return contactName;
	}
}
