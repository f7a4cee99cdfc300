/*
 * Shows the call history of one phone number. onCreate reads the selected entry from a JSON intent
 * extra and the full stored log from shared preferences. It then splits that number's entries into
 * incoming, outgoing and missed lists, sums their durations, and builds a four-tab screen. The
 * statistic tab shows counts, total duration and call and message buttons; the other three tabs
 * share one ListView whose adapter reads whichever list the tab listener last put in
 * callLogDatasToShow. The export dialog writes the same number's entries to an .xls or .csv file
 * on external storage and offers it through a share chooser.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.DrawableManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Activity for one number's detail screen; it also handles the back image's clicks through
 * onClick.
 */
public class CallLogDetail extends Activity implements OnClickListener {

	private TabHost tabHost;
	private CallLogDetailAdapter callLogDetailAdapter;
	private LinearLayout linearStatic;
	private ListView lstCallLog;
	private LinearLayout linearLogs;
	private TextView txtNoLogs;
	private ImageView img_back_process;
	private Gson gson;
	private CallLogData callLogData;
	private SharedPreferences	preferences;
	/**
	 * callLogDatas is the whole stored log for every number; callLogDatasToShow is the list the
	 * adapter reads, swapped by reference on each tab change.
	 */
	private ArrayList<CallLogData> callLogDatas,callLogDatasToShow;
	/**
	 * The ", " between date and time is what the export methods split on, so changing this pattern
	 * changes how they cut the date and time columns.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
	/**
	 * Counters filled once in onCreate; totalCalls is the sum of the three typed counts only.
	 */
	private int totalCalls=0,incoming=0,outgoing=0,missed=0;
	private long totalDuration=0;
	/**
	 * Per-type subsets of callLogDatas for the selected number, built in onCreate and handed to
	 * the adapter by the tab listener.
	 */
	private ArrayList<CallLogData> incomingCallLogDatas,outgoingCallLogDatas,missedCallLogDatas;
	/**
	 * Mirrors the "contactIdentity" preference; when false, rows and the header show numbers
	 * instead of names and skip photos.
	 */
	private boolean showContact = true;
	private DrawableManager drawableManager;

	private InterstitialAd interstitialAd;

	private static final String LOG_TAG = "InterstitialSample";
	private ConnectivityManager connMgr;
	private String APP_LINK;

	/**
	 * Scratch fields written by both export methods while formatting each row's duration;
	 * getDurationString declares locals of the same names and does not touch these.
	 */
	long secondValue = 0L;
	long minuteValue = 0L;
	long hourValue = 0L;


	/**
	 * The setup order matters: views and tabs are created before the data is loaded, and the
	 * adapter is attached last. Until a log tab is selected, callLogDatasToShow is an empty list,
	 * so the list shows nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calllog_detail_tab);
		// Analytics failures are only logged, so the screen still opens without them.
		try {
			ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID,this);
			String str_name=this.getClass().getSimpleName();
			Log.e("str_name",str_name);
			ConstantData.AnalyticsView("CallLog Detail");
		} catch (Exception e) {
			Log.e("AnalyticsView",e.toString());	
		}
		//	Load the banner ad
		try 
		{
			// Banner loading is wrapped so a missing view or ad error cannot stop onCreate; the
			// emulator and one listed device are registered to receive test ads.
			AdView adView = findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("8B48B7E56B6FD1450975305AAA3EE48F")
			.build();
			adView.loadAd(adRequest);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity check only gates a log line; nothing else in the screen depends on
		// being online.
		if(connMgr.getActiveNetworkInfo()	!= null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected())
		{
			Log.e("detailcounter",""+ConstantData.detailcounter);
		}

		ImageView imgExport =findViewById(R.id.imgExport);
		imgExport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A small dialog offers the two export formats; each choice closes the dialog
				// before running its export on the UI thread.
				final Dialog dialog = new Dialog(CallLogDetail.this);
				dialog.setContentView(R.layout.dialog_export);
				TextView txtExportExcel = dialog.findViewById(R.id.txtExportExcel);
				TextView txtExportCSV = dialog.findViewById(R.id.txtExportCSV);
				txtExportExcel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.cancel();
						exportToExcel(CallLogDetail.this);
					}
				});
				txtExportCSV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						exportToCSV();
					}
				});
				dialog.setTitle(getString(R.string.export));
				dialog.show();			

			}
		});

		// Read once at creation, so changing the preference takes effect only when the screen is
		// reopened.
		showContact = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("contactIdentity", true);
		drawableManager = new DrawableManager();
		linearStatic = findViewById(R.id.linearStatic);
		linearLogs = findViewById(R.id.linearLogs);
		lstCallLog = findViewById(R.id.lstCallLog);
		txtNoLogs = findViewById(R.id.txtNoLogs);
		img_back_process = findViewById(R.id.img_back_process);
		img_back_process.setOnClickListener(this);
		tabHost = findViewById(R.id.tabHost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted in a
		// TabActivity.
		tabHost.setup();
		TabHost.TabSpec spec ;
		
		// The statistic tab has its own container; the other three tabs all point at linearLogs
		// and differ only in which list is shown.
		spec = tabHost.newTabSpec("statistic");
		spec.setContent(R.id.linearStatic);
		spec.setIndicator("", getResources().getDrawable(R.drawable.graph_tab_32));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("incoming");
		spec.setContent(R.id.linearLogs);
		spec.setIndicator("", getResources().getDrawable(R.drawable.incoming_tab_32));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("outgoing");
		spec.setContent(R.id.linearLogs);
		spec.setIndicator("", getResources().getDrawable(R.drawable.outgoing_tab_32));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("missed");
		spec.setContent(R.id.linearLogs);
		spec.setIndicator("", getResources().getDrawable(R.drawable.misscall_tab_32));
		tabHost.addTab(spec);

		// Switching tabs replaces the adapter's source list by reference and then calls
		// notifyDataSetChanged so getCount and getView read the new list. An empty list hides the
		// ListView and shows the "no logs" text instead. Returning to "statistic" changes nothing
		// here.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if(!tabId.equals("statistic")){
					if(tabId.equals("incoming")){
						// The assignment must come before notifyDataSetChanged; notifying first
						// would redraw the previous tab's list.
						callLogDatasToShow = incomingCallLogDatas;
						callLogDetailAdapter.notifyDataSetChanged();
						if(callLogDatasToShow.size() == 0){
							txtNoLogs.setVisibility(View.VISIBLE);
							lstCallLog.setVisibility(View.GONE);
						}else{
							txtNoLogs.setVisibility(View.GONE);
							lstCallLog.setVisibility(View.VISIBLE);
						}
					}else if(tabId.equals("outgoing")){
						callLogDatasToShow = outgoingCallLogDatas;
						callLogDetailAdapter.notifyDataSetChanged();
						
						if(callLogDatasToShow.size() == 0){
							txtNoLogs.setVisibility(View.VISIBLE);
							lstCallLog.setVisibility(View.GONE);
						}else{
							txtNoLogs.setVisibility(View.GONE);
							lstCallLog.setVisibility(View.VISIBLE);

						}
					}else if(tabId.equals("missed")){
						callLogDatasToShow = missedCallLogDatas;
						callLogDetailAdapter.notifyDataSetChanged();
						if(callLogDatasToShow.size() == 0){
							txtNoLogs.setVisibility(View.VISIBLE);
							lstCallLog.setVisibility(View.GONE);
						}else{
							txtNoLogs.setVisibility(View.GONE);
							lstCallLog.setVisibility(View.VISIBLE);
						}
					}			

				}
			}
		});
		gson = new Gson();
		// Expects a CallLogData serialized with Gson under "Log Number"; callLogData stays null
		// when the extra is missing or empty.
		String json = getIntent().getStringExtra("Log Number");
		if(json!=null && json.length()>0){
			callLogData = gson .fromJson(json, CallLogData.class);			
		}	
		// The full log is stored as one JSON array string; the TypeToken keeps the element type,
		// so Gson builds CallLogData objects rather than generic maps.
		preferences = getSharedPreferences("CallLogPreference", MODE_PRIVATE);
		try {		
			// A parse failure is swallowed and leaves callLogDatas unset. The loop below needs
			// both the stored list and the selected entry to be present.
			Type testType = new TypeToken<ArrayList<CallLogData>>(){}.getType();
			String out = preferences.getString("logDetailsArray",	null);
			if(out!=null && out.length()>0){
				callLogDatas = gson.fromJson(out,testType );
			}
		} catch (Exception e) {
		}

		// Lists and the duration total are reset before counting, so each onCreate starts from
		// zero.
		incomingCallLogDatas = new ArrayList<CallLogData>();
		outgoingCallLogDatas = new ArrayList<CallLogData>();
		missedCallLogDatas = new ArrayList<CallLogData>();
		totalDuration = 0;
		// Types: 1 incoming, 2 outgoing, 3 and 5 missed
		for(int i=0;i<callLogDatas.size();i++){
			// Entries match on the number string, ignoring case; the same number written
			// differently, for example with and without a country prefix, counts as a different
			// number.
			if(callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())){
				// Duration is stored as text in seconds and added for every matching entry,
				// including types that none of the three lists count.
				totalDuration += Long.parseLong(callLogDatas.get(i).getDuration());	
				// Rejected calls are grouped with missed ones; any other type adds to
				// totalDuration but to no list or counter.
				if(callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE){
					incomingCallLogDatas.add(callLogDatas.get(i));
					incoming++;					
				}else if(callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE){
					outgoingCallLogDatas.add(callLogDatas.get(i));
					outgoing++;					
				}else if(callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE){
					missedCallLogDatas.add(callLogDatas.get(i));
					missed++;					
				}					
			}
		}
		// For example, 3 incoming, 2 outgoing and 1 missed give totalCalls = 6.
		totalCalls = incoming+outgoing+missed;
		Log.e("Total Calls",""+totalCalls);
		Log.i("Incoming : ",""+incoming+"\nOutgoing : "+outgoing+"\nMissed : "+missed);
		// Starts empty because the statistic tab is shown first; the tab listener later replaces
		// this reference.
		callLogDatasToShow = new ArrayList<CallLogData>();
		callLogDetailAdapter = new CallLogDetailAdapter();
		lstCallLog.setAdapter(callLogDetailAdapter);
		// Must run after the counters and totalDuration are final, since it copies them into text
		// views once.
		displayStatistic();
	}

	/**
	 * Builds a tab indicator view from tabs_layout showing the given icon resource.
	 */
	private View getTabLayout(int resId){
		View view = LayoutInflater.from(this).inflate(R.layout.tabs_layout, null);		
		ImageView imgTab_Icon = view.findViewById(R.id.imgTab_Icon);	
		imgTab_Icon.setImageResource(resId);
		return view;
	}
	/**
	 * Inflates the statistic layout, fills it from callLogData and the counters, and appends it to
	 * linearStatic; calling it twice would add a second copy.
	 */
	private void displayStatistic(){
		LayoutInflater layoutInflater = (LayoutInflater)this	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View staticsView =  layoutInflater.inflate(R.layout.calllog_detail_spec, null);

		ImageView img_photo = staticsView.findViewById(R.id.img_photo);
		// A photo is looked up by number only when contact display is on; with no photo found, the
		// layout's default image stays.
		if(showContact){
			byte[] data = ConstantData.getContactPhotoFromNumber(this, callLogData.getNumber());
			if(data!=null){
				img_photo.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			}
		}	
		TextView txtName = staticsView.findViewById(R.id.txtName);
		// Falls back to the number when contacts are hidden or the stored name is null or empty.
		if(showContact && callLogData.getName()!=null && callLogData.getName().length()>0){
			txtName.setText(callLogData.getName());	
		}else{
			txtName.setText(callLogData.getNumber());
		}
		TextView txtNumber = staticsView.findViewById(R.id.txtNumber);
		txtNumber.setText(callLogData.getNumber());
		TextView txtIncoming= staticsView.findViewById(R.id.txtIncomingValue);
		txtIncoming.setText(""+incoming);
		TextView txtoutgoing= staticsView.findViewById(R.id.txtOutgoingValue);
		txtoutgoing.setText(""+outgoing);
		TextView txtMissed= staticsView.findViewById(R.id.txtMissedValue);
		txtMissed.setText(""+missed);
		TextView txtTotalCalls= staticsView.findViewById(R.id.txtTotalCallsValue);
		txtTotalCalls.setText(""+totalCalls);
		TextView txtDuration= staticsView.findViewById(R.id.txtDurationValue);
		txtDuration.setText(getDurationString(totalDuration));

		ImageView imgCall = staticsView.findViewById(R.id.imgCall);
		imgCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL starts dialing straight away instead of opening the dialer, which
				// needs the call-phone permission at run time.
				final Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+callLogData.getNumber()));
				startActivity(intent);				
			}
		});


		ImageView imgMessage = staticsView.findViewById(R.id.imgMessage);
		imgMessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the messaging app with the number prefilled and an empty body, using the
				// legacy mms-sms content type and the "address" extra.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", callLogData.getNumber());
				smsIntent.putExtra("sms_body", "");
				startActivity(smsIntent);
			}
		});
		
		linearStatic.addView(staticsView);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Only the back image is registered with this listener; it routes to onBackPressed, which
	 * finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back_process:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * Adapter for the shared log list; it reads the outer callLogDatasToShow field on every call,
	 * so swapping that field and notifying is enough to change what is shown.
	 */
	private class CallLogDetailAdapter extends BaseAdapter{

		private LayoutInflater layoutInflater;
		public CallLogDetailAdapter(){
			layoutInflater = (LayoutInflater) CallLogDetail.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Size of whichever list the last tab change assigned; 0 before any log tab is chosen.
			return callLogDatasToShow.size();
		}

		@Override
		public Object getItem(int position) {
			// Item objects and ids are not read anywhere in this screen, so these return fixed
			// values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and fills it entirely from callLogDatasToShow at that
			// position.
			ViewHolder holder = new ViewHolder();
			View view = layoutInflater.inflate(R.layout.row_calllog, null);
			holder.txtTitle = view.findViewById(R.id.txtTitle);
			holder.txtNumber = view.findViewById(R.id.txtNumber);
			holder.txtDateTime = view.findViewById(R.id.txtDateTime);
			holder.txtDuration = view.findViewById(R.id.txtDuration);
			view.setTag(holder);
			holder.imgUser = view.findViewById(R.id.imgUser);
			try {
				// A photo is fetched only when contacts are shown and the entry has a contact URI;
				// any error while fetching falls back to the app icon.
				if(showContact && callLogDatasToShow.get(position).getUri()!=null){
					drawableManager	.fetchDrawablefromURI(CallLogDetail.this, callLogDatasToShow.get(position).getUri(),	holder.imgUser, true);
				}
			} catch (Exception e) {
				holder.imgUser.setImageResource(R.drawable.icon);
			}
			holder.imgIsIncoming = view.findViewById(R.id.imgIsIncoming);
			// Rejected calls get the missed-call icon, matching how onCreate groups them; other
			// types keep the layout's default icon.
			int type = callLogDatasToShow.get(position).getType();
			if (type == CallLog.Calls.INCOMING_TYPE) {
				holder.imgIsIncoming.setImageResource(R.drawable.incoming_48x48);
			} else if (type == CallLog.Calls.OUTGOING_TYPE) {
				holder.imgIsIncoming.setImageResource(R.drawable.outgoing_48x48);
			} else if (type == CallLog.Calls.MISSED_TYPE
					|| type == CallLog.Calls.REJECTED_TYPE) {
				holder.imgIsIncoming.setImageResource(R.drawable.misscall_48x48);
			}			
			// Same name-or-number rule as the statistic header.
			if(showContact && callLogDatasToShow.get(position).getName()!=null && callLogDatasToShow.get(position).getName().length()>0){
				holder.txtTitle.setText(callLogDatasToShow.get(position).getName());
			}else{
				holder.txtTitle.setText(callLogDatasToShow.get(position).getNumber());
			}
			// Shared formatter, so the row shows, for example, "05-03-2021, 14:07:09".
			holder.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(position).getDate()));
			holder.txtNumber.setText(callLogDatasToShow.get(position).getNumber());
			// The stored duration text must parse as a long; a non-numeric value throws here while
			// the row is drawn.
			holder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow.get(position).getDuration())));
			return view;
		}

		public class ViewHolder {
			public TextView txtTitle;
			public TextView txtNumber;
			public TextView txtDateTime;
			public TextView txtDuration;
			public ImageView imgUser;
			public ImageView imgIsIncoming;
		}		
	}	
	/**
	 * Formats a duration in seconds as HH:MM:SS with each part padded to at least two digits;
	 * hours are not capped, so 100 hours or more gives three or more hour digits.
	 */
	private String getDurationString(long duration) {

		String strHours,strMinutes,strSeconds;
		long hourValue,minuteValue,secondValue;
		// For example, 3725 seconds: 3725/3600 = 1 hour, 3725%3600 = 125, 125/60 = 2 minutes,
		// 125%60 = 5 seconds, giving "01:02:05".
		hourValue = duration/(60 * 60);
		minuteValue = (duration%(60 * 60))/60;
		secondValue = (duration%(60 * 60))%60;

		if(hourValue<10)
		{
			strHours="0"+hourValue;
		}
		else{
			strHours=""+hourValue;
		}
		if(minuteValue<10)
		{
			strMinutes ="0"+minuteValue; 
		}
		else{
			strMinutes =""+minuteValue; 
		}

		if(secondValue<10)
		{	
			strSeconds = "0"+secondValue;
		}
		else{
			strSeconds = ""+secondValue;

		}
		return strHours+":"+strMinutes+":"+strSeconds;
	}
	/**
	 * Writes a header row and then one row per entry of the selected number into a single-sheet
	 * .xls, then asks the media scanner to index the file and opens a share chooser with it
	 * attached. Every exception is caught and printed, so a failure shows nothing to the user.
	 */
	private void exportToExcel(Context context) {

		try {
			String path_Excel = "";

			// The temporary cache file is created and deleted straight away; only its path is
			// logged.
			File outputFile = File.createTempFile("callLog_Excel_", ".xls",
					getCacheDir());
			path_Excel = outputFile.getAbsolutePath();
			Log.e("XLS Path:", "" + path_Excel);
			outputFile.delete();

			// The folder is created on external storage if absent; the file name is fixed, so each
			// export overwrites the previous one.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			path_Excel = dir.getAbsolutePath() + "/callLog_Excel_.xls";
			Log.e("XLS File Path 2:", "" + path_Excel);
			WritableWorkbook workbook = Workbook.createWorkbook(new File(
					path_Excel));
			// ------------- Sheet ---------------------
			WritableSheet sheet = workbook.createSheet("First Sheet", 0);
			// /-------- headers -----------------------//
			Label label = null;
			String date = "";
			String time = "";
			String duration = "";
			String type = "";
			int row = 0;
			// Row 0 holds the six column titles, and the data rows below fill the same columns 0
			// to 5.
			for (int j = 0; j <= 5; j++) {

				if (j == 0) {
					label = new Label(j, row, "Name");
				} else if (j == 1) {
					label = new Label(j, row, "Number");
				} else if (j == 2) {
					label = new Label(j, row, "Date");
				}
				else if(j==3){
					label = new Label(j,row,"Time");
				}
				else if(j==4){
					label = new Label(j,row,"Call Duration");
				}
				else if(j==5){
					label = new Label(j,row,"type");
				}

				sheet.addCell(label);
			}

			// /--- Details Record--//
			for (int i = 0; i < callLogDatas.size(); i++) {
				// Same number filter as onCreate, so the sheet covers all matching entries in
				// stored order, not just the current tab.
				if(callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())){
					row++;
					date = simpleDateFormat.format(callLogDatas.get(i).getDate());
					// With the pattern "dd-MM-yyyy, HH:mm:ss", the first space is at index 11. The
					// time is everything after it ("14:07:09"), and cutting at index 10 also drops
					// the comma, leaving "05-03-2021".
					time = date.substring(date.indexOf(" ") + 1);
					date = date.substring(0, date.indexOf(" ") - 1);
					type="";
					if(callLogDatas.get(i).getType()==CallLog.Calls.INCOMING_TYPE){
						type="Incoming";					
					}else if(callLogDatas.get(i).getType()==CallLog.Calls.OUTGOING_TYPE){
						type="Outgoing"; 
					}
					else if(callLogDatas.get(i).getType()==CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType()==CallLog.Calls.REJECTED_TYPE){
						type="Miss call";
					}
					// Same arithmetic as getDurationString, written into the shared fields; for
					// example, 59 seconds gives "00:00:59".
					long totalTime = Long.parseLong(callLogDatas.get(i).getDuration());
					String strHours,strMinutes,strSeconds;
					hourValue = totalTime/(60 * 60);
					minuteValue = (totalTime%(60 * 60))/60;
					secondValue = (totalTime%(60 * 60))%60;

					if(hourValue<10)
					{
						strHours="0"+hourValue;
					}
					else{
						strHours=""+hourValue;
					}
					if(minuteValue<10)
					{
						strMinutes ="0"+minuteValue; 
					}
					else{
						strMinutes =""+minuteValue; 
					}

					if(secondValue<10)
					{	
						strSeconds = "0"+secondValue;
					}
					else{
						strSeconds = ""+secondValue;

					}            

					duration=strHours+":"+strMinutes+":"+strSeconds;

					// Row i of the sheet gets name, number, date, time, duration and type in the
					// same order as the header.
					for (int j = 0; j <= 5; j++) {

						if (j == 0) {
							label = new Label(j, row, callLogDatas.get(i).getName());
						} else if (j == 1) {
							label = new Label(j, row, callLogDatas.get(i).getNumber());
						} else if (j == 2) {
							label = new Label(j, row, date);
						}
						else if(j==3){
							label = new Label(j, row, time);
						}
						else if(j==4){
							label = new Label(j, row, duration);
						}
						else if(j==5){
							label = new Label(j, row, type);
						}
						sheet.addCell(label);
					}
				}

			}
			// The workbook content reaches the file only through write(); close() then releases
			// it.
			workbook.write();
			workbook.close();

			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + path_Excel)));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			sendIntent.setType("application/vnd.ms-excel");

			sendIntent.putExtra(
					Intent.EXTRA_STREAM,
					Uri.parse("file://" + path_Excel));
			startActivity(Intent.createChooser(sendIntent, "Send email..."));

		} catch (RowsExceededException e) {
			e.printStackTrace();

		} catch (WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * CSV version of the export: same folder, filter, columns and formatting as exportToExcel,
	 * written with CSVWriter. Only IOException is caught here.
	 */
	private void exportToCSV(){
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog" );
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A fixed file name, so each export replaces the previous CSV.
			String path_CSV = dir.getAbsolutePath() + "/callLog_csv_.csv";
			CSVWriter writer = new CSVWriter(new FileWriter(path_CSV));
			// Splitting on '#' yields the six header cells, in the same order as each data row.
			String[] header = "Name#Number#Date#Time#Call Duration#type".split("#");
			writer.writeNext(header);

			String date = "";
			String time = "";
			String duration = "";
			String type = "";
			List<String[]> data = new ArrayList<String[]>();
			// Rows are gathered in a list and written in one writeAll call after the header.
			for (int i = 0; i < callLogDatas.size(); i++) {
				if(callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())){
					date = simpleDateFormat.format(callLogDatas.get(i).getDate());
					time = date.substring(date.indexOf(" ") + 1);
					// Cuts just before the comma, so the date column holds "dd-MM-yyyy" only.
					date = date.substring(0, date.indexOf(" ") - 1);		
					type="";
					if(callLogDatas.get(i).getType()==CallLog.Calls.INCOMING_TYPE){
						type="Incoming";					
					}else if(callLogDatas.get(i).getType()==CallLog.Calls.OUTGOING_TYPE){
						type="Outgoing"; 
					}
					else if(callLogDatas.get(i).getType()==CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType()==CallLog.Calls.REJECTED_TYPE){
						type="Miss call";
					}
					long totalTime = Long.parseLong(callLogDatas.get(i).getDuration());
					String strHours,strMinutes,strSeconds;
					hourValue = totalTime/(60 * 60);
					minuteValue = (totalTime%(60 * 60))/60;
					secondValue = (totalTime%(60 * 60))%60;

					if(hourValue<10)
					{
						strHours="0"+hourValue;
					}
					else{
						strHours=""+hourValue;
					}
					if(minuteValue<10)
					{
						strMinutes ="0"+minuteValue; 
					}
					else{
						strMinutes =""+minuteValue; 
					}

					if(secondValue<10)
					{	
						strSeconds = "0"+secondValue;
					}
					else{
						strSeconds = ""+secondValue;

					}            

					duration=strHours+":"+strMinutes+":"+strSeconds;				
					// Name may be whatever is stored for the entry, including null when no contact
					// name was saved.
					String arrValue[] = new String[]{callLogDatas.get(i).getName(), callLogDatas.get(i).getNumber(), date, time, duration, type};
					data.add(arrValue);		
				}
			}
			// close() flushes the writer; the file may be incomplete on disk before it.
			writer.writeAll(data);
			writer.close();
			// Indexes the file and offers it through a share chooser typed as text/csv.
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + path_CSV)));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			sendIntent.setType("text/csv");

			sendIntent.putExtra(
					Intent.EXTRA_STREAM,
					Uri.parse("file://" + path_CSV));
			startActivity(Intent.createChooser(sendIntent, "Send email..."));
		}
		catch(IOException e){

			Log.e("Exception Exporting CSV file.",e.toString());
			e.printStackTrace();
		}
	}

	/** Loads an interstitial ad. */
	public void loadInterstitial(View unusedView) {
		// Requests carry test-device registrations, so listed devices are served test ads.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
		.build();
		interstitialAd.loadAd(adRequest);
	}

	/** Shows the ad if it's ready; otherwise logs that it isn't. */
	public void showInterstitial(View unusedView) {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			
		} else {
			Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
		}
	}

	/**
	 * Maps the four AdRequest error codes to short labels; any other code returns an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch(errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}
}
