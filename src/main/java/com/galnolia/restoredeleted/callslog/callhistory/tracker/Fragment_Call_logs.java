/*
 * Shows the device call log as a searchable list and caches it in shared preferences, so later
 * loads only ask for calls newer than the last one stored. On API 23 and above, onCreateView
 * requests the contacts and call log permissions. Once they are held it starts RetrieveData, whose
 * background step refreshData queries the call log provider; getColumnData then merges the rows
 * into callLogDatas. On the UI thread, setCallLogData saves the newest date and the whole list as
 * JSON, then binds a CallLogAdapter. The search box filters through that adapter's Filter, and
 * onResume reloads the saved list when ConstantData.deleteFlag is set. exportToCSV and
 * exportToExcel write the same list to a file in dir and offer it through a send chooser.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.DrawableManager;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class Fragment_Call_logs extends Fragment {

    private ListView lstCallLog;
    /**
     * String form of the epoch-millisecond date of the newest stored call, read from
     * LAST_CALL_DATE; while it is null, refreshData loads the entire call log instead of only
     * newer calls.
     */
    private String lastCallDate;

    private CallLogAdapter callLogAdapter;
    /**
     * Scratch reference reused by getColumnData, both exports and the row click listener; it holds
     * whichever entry was handled last.
     */
    private CallLogData callLogData;
    /**
     * The full, unfiltered list, kept newest first; the filter and both exports read it, while the
     * adapter may hold a filtered subset instead.
     */
    private ArrayList<CallLogData> callLogDatas;

    private ImageView img_all_contact;

    private EditText edtSearch;
    private DrawableManager drawableManager;
    /**
     * Mirrors the "contactIdentity" default preference; when false, rows show the number instead
     * of the name and skip contact photos.
     */
    private boolean showContact = true;
    private TextView txtNoLogs;

    /**
     * The exports rely on this pattern: the single space after the comma separates the date part
     * from the time part.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
    /**
     * Shared scratch values for the seconds-to-HH:MM:SS conversion done in getView and in both
     * exports.
     */
    private long secondValue = 0,minuteValue = 0,hourValue = 0;
    private SharedPreferences preferences;
    /**
     * When true, RetrieveData shows a non-cancelable progress dialog while loading.
     */
    private boolean	dialogFlag = false;
	private AdView adView;
    /**
     * Request code that onRequestPermissionsResult matches to start loading once the first
     * permission is granted.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG = 121;
	private final int REQUEST_CODE_ASK_PERMISSIONS_OneAudience = 122;
	/**
	 * Request code that onRequestPermissionsResult matches to run the export selected by isCsv.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 123;

    /**
     * Selects which export runs after the storage permission result arrives.
     */
    private boolean isCsv = false;
    private String path_Excel;
    private String path_CSV;
    /**
     * Directory that both exports write their fixed-name files into; it must be set before either
     * export runs.
     */
    private File dir;
	private TabLayout tabLayout;
	private ViewPager viewPager;

    /**
     * The app's default preferences, which hold the contact setting; the cache lives in
     * preferences (SharedPrefName) instead.
     */
    private SharedPreferences sp;

    /**
     * Key holding lastCallDate as a string of milliseconds.
     */
    public static final String LAST_CALL_DATE = "LastCallLogDate";
    public static final String SharedPrefName = "CallLogPreference";
    /**
     * Key holding the cached call list as a Gson JSON array of CallLogData.
     */
    public static final String LOG_DETAILS_ARRAY = "logDetailsArray";
    public static final String CONTACT_IDENTITY = "ContactIdentity";
    /**
     * Intent extra key carrying one CallLogData as JSON to new_CallLogDetail.
     */
    public static final String LOG_NUMBER = "Log Number";

	private Toolbar toolbar;
	private ActionBar actionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)	{

        View view = inflater.inflate(R.layout.fragment_call_logs, container, false);
        setHasOptionsMenu(true);

        txtNoLogs = view.findViewById(R.id.txtNoLogs);
        edtSearch = view.findViewById(R.id.edtSearch);
        lstCallLog = view.findViewById(R.id.lstCallLog);

        drawableManager = new DrawableManager();

		// The cache preferences must be loaded before RetrieveData starts, because refreshData and
		// setCallLogData both read and write them.
		preferences = getActivity().getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
		lastCallDate = preferences.getString(LAST_CALL_DATE, null);

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query rebinds a new adapter over the full list. Filtering has replaced
                // the adapter's list with a subset, and performFiltering returns an empty list for
                // an empty constraint, so filtering cannot restore it.
                if(s.length()==0){
                    if(callLogDatas!=null){
                        callLogAdapter = new CallLogAdapter(callLogDatas);
                        lstCallLog.setAdapter(callLogAdapter);
                    }
                }else if(callLogAdapter!=null){
                    // Filtering runs asynchronously; publishResults later swaps in the matching
                    // subset.
                    callLogAdapter.getFilter().filter(s);
                }
            }
        });

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read before any adapter exists, so the first rows bind with the current setting.
        showContact = sp.getBoolean("contactIdentity", true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Both permissions gate the load and are requested together; loading resumes in
			// onRequestPermissionsResult under code 121.
			int hasReadContactsPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
			if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED
					|| getActivity().checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG},
						REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG);
			}
			else
			{
				try
				{
					new RetrieveData().execute();
				}
				catch(Exception e)
				{
					Log.e("OneAudience", "" + e.toString());
				}
			}
		}
		else
		{
            // Below API 23, permissions are granted at install time, so loading starts at once.
            new RetrieveData().execute();
        }
        Log.e("oncreate","");

        return view;
	}

    /**
     * The contact setting can change while this fragment is paused, so it is re-read here; getView
     * reads showContact on every bind, so a repaint is enough.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.e("onResume","");

        boolean contactFlag = sp.getBoolean("contactIdentity", true);
        if(contactFlag != showContact) {
            showContact = contactFlag;
            if (callLogDatas != null && callLogAdapter != null) {
                callLogAdapter.notifyDataSetChanged();
            }
        }

        // When the flag is set, the list last saved under LOG_DETAILS_ARRAY replaces callLogDatas.
        // A missing or unparsable value leaves the current list as it is.
        if(ConstantData.deleteFlag) {
            try {
                Gson gson = new Gson();
                Type testType = new TypeToken<ArrayList<CallLogData>>() {}.getType();

                String out = preferences.getString(LOG_DETAILS_ARRAY, null);
                if(out!=null && out.length() > 0) {
                    callLogDatas = gson.fromJson(out, testType);
                }
            } catch (Exception e) {

            }

            if (callLogDatas != null && callLogAdapter != null) {
                // The adapter is handed the reloaded list, which replaced the one it held.
                callLogAdapter.callLog_list_adpt = callLogDatas;
                callLogAdapter.notifyDataSetChanged();
            }

            // Switches between the empty-state text and the list, matching setCallLogData. With no
            // list yet, setCallLogData sets them once the load ends.
            if(callLogDatas != null && callLogDatas.size()==0) {
                txtNoLogs.setVisibility(View.VISIBLE);
                lstCallLog.setVisibility(View.GONE);
            }
            else{
                txtNoLogs.setVisibility(View.GONE);
                lstCallLog.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_menu, menu);
    }

    /**
     * action_export opens dialog_export. Excel or CSV sets isCsv and dir, the external callLog
     * folder, then runs that export, or first asks for the storage permission when it is not held.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_export) {
            return super.onOptionsItemSelected(item);
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_export);
        View.OnClickListener exportListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                isCsv = v.getId() == R.id.txtExportCSV;
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                    return;
                }
                dir.mkdirs();
                if (isCsv) {
                    exportToCSV();
                } else {
                    exportToExcel();
                }
            }
        };
        dialog.findViewById(R.id.txtExportExcel).setOnClickListener(exportListener);
        dialog.findViewById(R.id.txtExportCSV).setOnClickListener(exportListener);
        dialog.setTitle(getString(R.string.export));
        dialog.show();
        return true;
    }

    /**
     * Matches case-insensitively on the name first and then on the number. Only entries with a
     * non-empty name are checked, so unnamed entries are never returned. For example, "jo" matches
     * name "John", and "555" matches an entry named "Ann" with number "555-1234". Any exception is
     * logged, and the matches gathered so far are returned.
     */
    protected ArrayList<CallLogData> getFilteredResults(CharSequence filtertext) {
        ArrayList<CallLogData> filteredList = new ArrayList<CallLogData>();
        String name = null;
        try {
            for (int i = 0; i < callLogDatas.size(); i++){
                CallLogData logData = callLogDatas.get(i);
                name = logData.getName();
                String number = logData.getNumber();

                if (name!=null && !name.equals("")){
                    if (name.toLowerCase().contains(filtertext.toString().toLowerCase()))
                    {
                        filteredList.add(logData);
                    }
                    else if(number!=null && !number.equals("")){
                        if(number.toLowerCase().contains(filtertext.toString().toLowerCase()))
                        {
                            filteredList.add(logData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Call Name", "" + name);
            Log.e("get Filter Result()", e.toString());
        }
        return filteredList;
    }

    /**
     * Query for Call logs on the given date range.
     *
     * @param start starting timestamp
     * @param end end timestamp
     */
     private void filterCallLog_Date(long start, long end) {
        // Both bounds are inclusive millisecond timestamps bound to the placeholders; the matching
        // rows are merged into callLogDatas by getColumnData.
        final String[] strFields = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION,CallLog.Calls.TYPE };
        final String mSelectionClause = CallLog.Calls.DATE + " >= ?" + " and " + CallLog.Calls.DATE + " <= ?";

         Calendar calendar = Calendar.getInstance();
         calendar.set(2014, 0, 20);
         long timeTest = calendar.getTimeInMillis();
         String strDate = simpleDateFormat.format(timeTest);
         Log.e("Fitered Date:- ", ""+strDate);

        final String[] mSelectionArgs = { String.valueOf(start), String.valueOf(end) };

        Cursor mCallCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, mSelectionClause, mSelectionArgs, null);

        getColumnData(mCallCursor);
    }

    /**
     * Runs on RetrieveData's background thread. If no watermark is stored, it reads every call;
     * otherwise it restores the cached list and asks only for calls dated after lastCallDate.
     */
    private void refreshData() {
        String strOrder;

        final String[] projection = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.TYPE };
        final Uri CallLogURI = CallLog.Calls.CONTENT_URI;

        if(lastCallDate==null){
            // DEFAULT_SORT_ORDER is date descending, so the new list is newest first and index 0
            // becomes the watermark in setCallLogData.
            Cursor managedCursor = getActivity().getContentResolver().query(CallLogURI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            getColumnData(managedCursor);
        }
        else {
            try {
                Gson gson = new Gson();
                Type testType = new TypeToken<ArrayList<CallLogData>>() {}.getType();

                String out = preferences.getString(LOG_DETAILS_ARRAY, null);
                if (out != null && out.length() > 0) {
                    // The cached list must be in place before getColumnData runs, so that new rows
                    // go in front of it instead of starting a new list.
                    callLogDatas = gson.fromJson(out, testType);
                }
            } catch (Exception e) {
            }

            // A non-numeric stored value throws here; doInBackground catches it, and
            // setCallLogData then binds whatever list exists.
            long prevDate = Long.parseLong(lastCallDate);

            // only the calls newer than the last stored one
            String mSelectionClause = CallLog.Calls.DATE + " > ?";
            String[] mSelectionArgs = {String.valueOf(prevDate)};

            // Ascending order is required because each new row is inserted at index 0. With cached
            // [t=100] and new calls t=150 and t=200, the list becomes [150,100] and then
            // [200,150,100], so it stays newest first.
            strOrder = CallLog.Calls.DATE + " ASC";

            Cursor mCallCursor = getActivity().getContentResolver().query(CallLogURI, projection, mSelectionClause, mSelectionArgs, strOrder);
            getColumnData(mCallCursor);

        }
    }

    /**
     * Called on the UI thread after loading. It saves the date of entry 0 as the new watermark and
     * the whole list as JSON, then binds a new adapter. A null list becomes an empty one, so the
     * binding always has a list.
     */
    public void setCallLogData(){

        if (callLogDatas == null) {
            callLogDatas = new ArrayList<CallLogData>();
        }
        else{
            if(callLogDatas.size()>0){
                // Entry 0 is the newest call because of the ordering kept by refreshData and
                // getColumnData.
                lastCallDate = String.valueOf(callLogDatas.get(0).getDate());

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(LAST_CALL_DATE, lastCallDate);
                // commit writes synchronously, so both keys are on disk before the list is shown.
                editor.commit();

                Gson gson = new Gson();
                String json = gson.toJson(callLogDatas);

                editor.putString(LOG_DETAILS_ARRAY, json);
                editor.commit();
            }
        }

        // A new adapter replaces any filtered view with the full list.
        callLogAdapter = new CallLogAdapter(callLogDatas);
        lstCallLog.setAdapter(callLogAdapter);
        callLogAdapter.notifyDataSetChanged();


        if (callLogDatas.size() == 0) {
            txtNoLogs.setVisibility(View.VISIBLE);
            lstCallLog.setVisibility(View.GONE);
        } else {
            txtNoLogs.setVisibility(View.GONE);
            lstCallLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Extract details from Cursor.
     *
     * @param cur cursor to call logs
     */
    private void getColumnData(Cursor cur)
    {
        // The cursor is closed in finally even if reading a row throws.
        try{
            boolean index0Flag = false;
            if (cur.moveToFirst())
            {
                // Column positions are looked up once and reused for every row.
                int name = cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int phoneNumber = cur.getColumnIndex(CallLog.Calls.NUMBER);
                int callDate = cur.getColumnIndex(CallLog.Calls.DATE);
                int callDuration = cur.getColumnIndex(CallLog.Calls.DURATION);
                int callType = cur.getColumnIndex(CallLog.Calls.TYPE);

                // new calls are put in front of the already stored ones
                if(callLogDatas==null || callLogDatas.size()==0){
                    // With no stored rows, rows are appended in cursor order; with stored rows,
                    // index0Flag makes each row go to the front.
                    callLogDatas = new ArrayList<CallLogData>();
                }
                else{
                    index0Flag = true;
                }
                System.out.println("Reading Call Details: ");

                do {

                    String CallName = cur.getString(name);
                    String CallNumber = cur.getString(phoneNumber);
                    long CallDate = cur.getLong(callDate);
                    String CallDuration = cur.getString(callDuration);
                    int CallType = cur.getInt(callType);

                    callLogData = new CallLogData();

                    // On Marshmallow and later, the name comes from CallNoteService.getContactName
                    // by number rather than from the cached name column.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String strContactName = CallNoteService.getContactName(getActivity(), CallNumber);
                        callLogData.setName(strContactName);
                    } else {
                        callLogData.setName(CallName);
                    }

                    callLogData.setNumber(CallNumber);
                    callLogData.setDate(CallDate);
                    callLogData.setDuration(CallDuration);
                    callLogData.setType(CallType);
                    // The contact URI feeds the row photo in getView, which skips null values.
                    callLogData.setUri(ConstantData.getContactURIFromNumber(getActivity(),CallNumber));

                    if(index0Flag){
                        callLogDatas.add(0,callLogData);
                    }else {
                        callLogDatas.add(callLogData);
                    }

                } while (cur.moveToNext());
            }
        }finally {
            cur.close();
        }
    }

    /**
     * Builds an .xls workbook with jxl: a header row, then one row per entry in callLogDatas. It
     * writes the file to dir, asks the media scanner to index it and opens a share chooser for it.
     * Every exception is printed and swallowed.
     */
    private void exportToExcel(){

        try {
            // A temp file is created in the cache directory, its path kept in the path_Excel field,
            // and deleted again. The local path_Excel below shadows the field, and that local path
            // is what gets written and shared.
            final File outputFile = File.createTempFile("callLog_Excel", ".xls",
                    getActivity().getCacheDir());
            this.path_Excel = outputFile.getAbsolutePath();
            Log.e("XLS Path:", this.path_Excel);
            outputFile.delete();

            String path_Excel = dir.getAbsolutePath() + "/callLog_Excel.xls";
            Log.e("XLS File Path 2:", path_Excel);

            // create a new Workbook and Sheet
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path_Excel));
            WritableSheet sheet = workbook.createSheet("First Sheet", 0);
            Label label = null;
            // Row_Header
            for (int i = 0; i <= 5; i++) {
                if (i == 0) {
                    label = new Label(i, 0, "Name");
                }
                if (i == 1) {
                    label = new Label(i, 0, "Number");
                }
                if (i == 2) {
                    label = new Label(i, 0, "Date");
                }
                if (i == 3) {
                    label = new Label(i, 0, "Time");
                }
                if (i == 4) {
                    label = new Label(i, 0, "Call Duration");
                }
                if (i == 5) {
                    label = new Label(i, 0, "type");
                }

                sheet.addCell(label);
            }
            String callTypeStr = "";
            for(int row=0;row<callLogDatas.size();row++) {

                callLogData = callLogDatas.get(row);

                String callDate = simpleDateFormat.format(callLogData.getDate());
                // For text shaped like "DD-MM-YYYY, hh:mm:ss", the first space is at index 11, so
                // the time starts at index 12 and the date is characters 0 to 9, without the
                // comma.
                String callTime = callDate.substring(callDate.indexOf(" ") + 1);
                // date part without the trailing comma
                callDate = callDate.substring(0, callDate.indexOf(" ") - 1);
                // Type codes map to the same three labels that getView shows as icons.
                callTypeStr = "";
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE)
                {
                    callTypeStr = "Incoming";
                }
                else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE)
                {
                    callTypeStr = "Outgoing";
                }
                else if (callLogData.getType() == CallLog.Calls.MISSED_TYPE
                        || callLogData.getType() == CallLog.Calls.REJECTED_TYPE)
                {
                    callTypeStr = "Miss call";
                }
                // Duration is stored as a string of whole seconds.
                secondValue = Long.parseLong(callLogData.getDuration());

                // Converting seconds to HH:MM:SS
                hourValue = secondValue / 3600;
                // For example, 3725 seconds gives hour 1, then 3725 % 3600 = 125, so minute 2, and
                // second 5, which formats as "01:02:05".
                minuteValue = (secondValue % 3600) / 60;
                secondValue = secondValue % 60;

                String strHour = "";
                // Pads to two digits; a value of 100 or more prints all its digits.
                if (hourValue < 10)
                    strHour = "0" + hourValue;
                else
                    strHour = "" + hourValue;

                String strMinute = "";
                if (minuteValue < 10)
                    strMinute = "0" + minuteValue;
                else
                    strMinute = "" + minuteValue;

                String strSecond = "";
                if (secondValue < 10)
                    strSecond = "0" + secondValue;
                else
                    strSecond = "" + secondValue;

                String strCallDuration = strHour + ":" + strMinute + ":" + strSecond;

                for (int i = 0; i <= 5; i++) {

                    if (i == 0) {
                        label = new Label(i, row + 1, callLogData.getName());
                    }
                    if (i == 1) {
                        label = new Label(i, row + 1, callLogData.getNumber());
                    }
                    if (i == 2) {
                        label = new Label(i, row + 1, callDate);
                    }
                    if (i == 3) {
                        label = new Label(i, row + 1, callTime);
                    }
                    if (i == 4) {
                        label = new Label(i, row + 1, strCallDuration);
                    }
                    if (i == 5) {
                        label = new Label(i, row + 1, callTypeStr);
                    }

                    sheet.addCell(label);
                }
            }

            // close workbook
            workbook.write();
            workbook.close();

            //Update the media
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On API 19 and above, one file is passed to the media scanner; older versions get
                // a media-mounted broadcast carrying the file path.
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(
                        path_Excel));
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                getActivity().sendBroadcast(
                        new Intent(
                                Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://"
                                        + path_Excel)));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("application/vnd.ms-excel");

            sendIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.parse("file://"
                            + path_Excel));
            startActivity(Intent.createChooser(sendIntent, "Send email..."));
        }
        catch (RowsExceededException e) {
            e.printStackTrace();
        }
        catch (WriteException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same six columns as exportToExcel through opencsv to dir/callLog_csv.csv, then
     * scans and shares it in the same way. Only IOException is caught here.
     */
    private void exportToCSV(){

        try {
            // This local path shadows the path_CSV field and is the one written and shared.
            String path_CSV = dir.getAbsolutePath() + "/callLog_csv.csv";

            CSVWriter writer = new CSVWriter(new FileWriter(path_CSV));

            String[] header = {"Name", "Number", "Date", "Time", "Call Duration", "type"};
            writer.writeNext(header);

            // Rows are collected first and written with a single writeAll after the header.
            List<String[]> data = new ArrayList<String[]>();
            String callTypeStr = "";

            for(int row=0;row<callLogDatas.size();row++) {

                callLogData = callLogDatas.get(row);

                // Splits the date and time in the same way as exportToExcel, dropping the comma
                // after the date.
                String callDate = simpleDateFormat.format(callLogData.getDate());
                String callTime = callDate.substring(callDate.indexOf(" ") + 1);
                // date part without the trailing comma
                callDate = callDate.substring(0, callDate.indexOf(" ") - 1);

                callTypeStr = "";
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE)
                {
                    callTypeStr = "Incoming";
                }
                else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE)
                {
                    callTypeStr = "Outgoing";
                }
                else if (callLogData.getType() == CallLog.Calls.MISSED_TYPE
                        || callLogData.getType() == CallLog.Calls.REJECTED_TYPE)
                {
                    callTypeStr = "Miss call";
                }
                // Same seconds-to-HH:MM:SS conversion as exportToExcel; for example, 59 seconds
                // gives "00:00:59".
                secondValue = Long.parseLong(callLogData.getDuration());

                // Converting seconds to HH:MM:SS
                hourValue = secondValue / 3600;
                minuteValue = (secondValue % 3600) / 60;
                secondValue = secondValue % 60;

                String strHour = "";
                if (hourValue < 10)
                    strHour = "0" + hourValue;
                else
                    strHour = "" + hourValue;

                String strMinute = "";
                if (minuteValue < 10)
                    strMinute = "0" + minuteValue;
                else
                    strMinute = "" + minuteValue;

                String strSecond = "";
                if (secondValue < 10)
                    strSecond = "0" + secondValue;
                else
                    strSecond = "" + secondValue;

                String strCallDuration = strHour + ":" + strMinute + ":" + strSecond;

                data.add(new String[]{callLogData.getName(), callLogData.getNumber(), callDate, callTime,
                        strCallDuration,callTypeStr});
            }

            writer.writeAll(data);

            // Closing flushes the buffered rows, so the file is complete before it is scanned and
            // shared.
            writer.close();

            //Update the media
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(
                        path_CSV));
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                getActivity().sendBroadcast(
                        new Intent(
                                Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://"
                                        + path_CSV)));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/csv");

            sendIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.parse("file://"
                            + path_CSV));
            startActivity(Intent.createChooser(sendIntent, "Send email..."));

        }catch (IOException e)
        {
            Log.e("Exception Exporting CSV file.",""+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Loads call data off the main thread, then binds it on the UI thread. refreshData fills
     * callLogDatas in doInBackground, and setCallLogData in onPostExecute persists and shows it. A
     * new instance is needed for each load, because an AsyncTask runs only once.
     */
    class RetrieveData extends AsyncTask<String, Void, String>
    {
        private ProgressDialog dialog;
        protected void onPreExecute()
        {
            // The dialog exists only when dialogFlag is set, so onPostExecute checks the same flag
            // before dismissing it.
            if(dialogFlag)
			{
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle(getString(R.string.dialog_title));
                dialog.setMessage(getString(R.string.dialog_text));
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        protected String doInBackground(String... strArr)
        {
            try
            {
                // Failures are only logged; onPostExecute still runs and binds the list as far as
                // it was built.
                refreshData();
            }
            catch(Exception e)
            {
                Log.e("Retrieving Data", "Error " + e.toString());
            }
            return null;
        }
        protected void onPostExecute(String result)
        {
            if(dialogFlag)
			{
                dialog.dismiss();
            }
            setCallLogData();
            super.onPostExecute(result);
        }
    }

    /**
     * Feeds the ListView from callLog_list_adpt, which is either the full list passed in or the
     * latest filter result. Rows are read from that list by position.
     */
    private class CallLogAdapter extends BaseAdapter implements Filterable
    {
        private LayoutInflater layoutInflater;
        private ArrayList<CallLogData> callLog_list_adpt;

        public CallLogAdapter()
        {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public CallLogAdapter(ArrayList<CallLogData> arrayList) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            callLog_list_adpt = arrayList;
        }

        @Override
        public int getCount() {
            // Counts the adapter's current list, which is filtered after a search.
            return callLog_list_adpt.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new row on every call, without reusing convertView, and fills it from the
         * entry at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = new ViewHolder();

            View v = layoutInflater.inflate(R.layout.row_calllog, null);
            holder.txtTitle = v.findViewById(R.id.txtTitle);
            holder.txtNumber = v.findViewById(R.id.txtNumber);
            holder.txtDateTime = v.findViewById(R.id.txtDateTime);
            holder.txtDuration = v.findViewById(R.id.txtDuration);
            holder.ll_main = v.findViewById(R.id.ll_main);
            v.setTag(holder);

            holder.imgUser = v.findViewById(R.id.imgUser);

			try{
				// Loads a photo only when contacts are shown and the entry has a contact URI;
				// errors are logged so the row still renders.
				if (showContact) {
					if(callLog_list_adpt.get(position).getUri()!=null) {
						drawableManager.fetchDrawablefromURI(getActivity(), callLog_list_adpt.get(position).getUri(), holder.imgUser, false);
					}
				}
			}catch (Exception e){
				Log.e("Error DrawableManager",""+e.toString());
			}

            holder.imgIsIncoming = v.findViewById(R.id.imgIsIncoming);

            int callLogType = callLog_list_adpt.get(position).getType();

            // Codes 1, 2, 3 and 5 are CallLog.Calls INCOMING, OUTGOING, MISSED and REJECTED;
            // missed and rejected share the red icon, and any other type keeps the layout's
            // default image.
            if (callLogType == CallLog.Calls.INCOMING_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.incoming_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.incoming_background_green));
            } else if (callLogType == CallLog.Calls.OUTGOING_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.outgoing_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.outgoing_background_blue));
            } else if (callLogType == CallLog.Calls.MISSED_TYPE || callLogType == CallLog.Calls.REJECTED_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.missed_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.missed_background_red));
            }

            // Falls back to the number when contacts are hidden or the name is null or empty.
            if(showContact && callLog_list_adpt.get(position).getName()!=null && callLog_list_adpt.get(position).getName().length() > 0)
			{
                holder.txtTitle.setText(callLog_list_adpt.get(position).getName());
            }
			else
			{
                holder.txtTitle.setText(callLog_list_adpt.get(position).getNumber());
            }
            holder.txtDateTime.setText(simpleDateFormat.format(callLog_list_adpt.get(position).getDate()));

            // Spaces are stripped from the number shown on the second line.
            String str_num = callLog_list_adpt.get(position).getNumber().replace(" ", "");
            holder.txtNumber.setText(str_num);

            // Same HH:MM:SS conversion as the exports; for example, 125 seconds gives "00:02:05".
            secondValue = Long.parseLong(callLog_list_adpt.get(position).getDuration());

            // Converting seconds to HH:MM:SS
            hourValue = secondValue / 3600;
            minuteValue = (secondValue % 3600) / 60;
            secondValue = secondValue % 60;

            String strHour = "";
            if(hourValue<10)
                strHour = "0" + hourValue;
            else
                strHour = "" + hourValue;

            String strMinute = "";
            if(minuteValue<10)
                strMinute = "0" + minuteValue;
            else
                strMinute = "" + minuteValue;

            String strSecond = "";
            if(secondValue<10)
                strSecond = "0" + secondValue;
            else
                strSecond = "" + secondValue;

            holder.txtDuration.setText(strHour + ":"+ strMinute+ ":" + strSecond);

            // The position is stored as a tag so the shared click handler can tell which row was
            // tapped.
            holder.ll_main.setTag(position);
            holder.ll_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag is parsed back and used as an index into the adapter's current list,
                    // so a tap on a filtered row opens the matching filtered entry.
                    String str_tag = v.getTag().toString();
                    int current_pos = Integer.parseInt(str_tag);

                    callLogData = callLog_list_adpt.get(current_pos);

                    Gson gson = new Gson();
                   // The tapped entry is passed to new_CallLogDetail as Gson JSON under
                   // LOG_NUMBER.
                   String jsonString = gson.toJson(callLogData);

					Intent calllog_detail = new Intent(getActivity(), new_CallLogDetail.class);
                    calllog_detail.putExtra(LOG_NUMBER, jsonString);
					startActivity(calllog_detail);
                }
            });

            return v;
        }

        /**
         * Returns a new Filter each time. performFiltering runs on a worker thread, and
         * publishResults runs on the UI thread.
         */
        @Override
        public Filter getFilter()
        {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {

                    Log.d("PUBLISHING RESULTS for: ", ""+constraint);

                    // Replaces the adapter's list with the matches and then repaints through
                    // callLogAdapter, the adapter the fragment currently holds.
                    callLog_list_adpt = (ArrayList<CallLogData>) results.values;

                    callLogAdapter.notifyDataSetChanged();

                    Log.e("search::", "" + callLog_list_adpt.size());
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {

                    Log.d("**** PERFORM FILTERING for: ", ""+constraint);
                    FilterResults results;

                    // An empty constraint yields an empty list; afterTextChanged avoids this by
                    // rebinding the full list instead of filtering.
                    if (constraint.length() > 0)
                    {
                        ArrayList<CallLogData> filteredData = getFilteredResults(constraint);
                        results = new FilterResults();
                        results.values = filteredData;
                    }
                    else
                    {
                        ArrayList<CallLogData> filteredData = new ArrayList<>();
                        results = new FilterResults();
                        results.values = filteredData;
                    }

                    return results;
                }
            };
        }

        /**
         * Swaps the list without notifying, so the caller must call notifyDataSetChanged.
         */
        public void updateData(ArrayList<CallLogData> objList) {
            this.callLog_list_adpt = objList;
        }

        /**
         * Holds one row's views; getView stores it as the row's tag.
         */
        public class ViewHolder
        {
            TextView txtTitle;
            TextView txtNumber;
            TextView txtDateTime;
            TextView txtDuration;
            ImageView imgIsIncoming;
            ImageView imgUser;
            LinearLayout ll_main;
        }
    }

	/**
	 * Only the first grant result is checked. For code 121 that is READ_CONTACTS, the first
	 * permission requested. A denial does nothing, so the list stays unbound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode)
		{

			case REQUEST_CODE_ASK_PERMISSIONS_READ_CALL_LOG:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					try {
						new RetrieveData().execute();
					} catch (Exception e) {
						Log.e("OneAudience", "" + e.toString());
					}
				}
				return;
			// After the storage grant, isCsv decides whether the CSV or the Excel export runs.
			case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					dir.mkdirs();
					if(isCsv)
					{
						exportToCSV();
					}
					else
					{
						exportToExcel();
					}
				}
				return;
		}
	}

    /**
     * Looks the number up through the PhoneLookup filter URI and returns true if any contact row
     * matches. Encoding the number keeps characters such as '+' or '#' intact in the path, and the
     * cursor is closed in finally when the query returned one.
     */
    public boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }
}
