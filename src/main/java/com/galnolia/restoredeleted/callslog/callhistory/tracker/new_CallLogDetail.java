/*
 * Shows the call history of one phone number split into statistics, incoming, outgoing and missed
 * tabs, and lets the user export those calls to an Excel or CSV file and share it. onCreate
 * decodes the selected record from the launching intent, reads the full saved log as JSON from
 * shared preferences, and filters it by number into per-type lists, counts and a summed duration.
 * The export dialog can be opened from the toolbar icon or from the menu, and it checks the
 * write-storage permission first. When that permission must be requested,
 * onRequestPermissionsResult uses the request code to resume the matching exporter. Both exporters
 * re-filter the saved log, write to a fixed file under external storage, announce it to the media
 * scanner and open a share chooser.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.google.android.gms.ads.AdListener;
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
 * Activity for one number's call details; it handles the back icon click itself through the
 * View.OnClickListener interface.
 */
public class new_CallLogDetail extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = "InterstitialSample";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ActionBar actionBar;
    /**
     * Tab icons in tab order (statistics, incoming, outgoing, missed), matching the order in which
     * setupViewPager adds the fragments.
     */
    private int[] tabIcons = {R.drawable.graph, R.drawable.incom, R.drawable.outgoing, R.drawable.miss};
    private ImageView img_back_process;
    private SharedPreferences preferences;
    private Gson gson;
    private CallLogData callLogData;
    /**
     * Full saved call log decoded from the "logDetailsArray" preference; onCreate and both
     * exporters scan it and keep only entries whose number matches callLogData.
     */
    private ArrayList<CallLogData> callLogDatas;
    private ArrayList<CallLogData> callLogDatasToShow;
    /**
     * Per-type subsets of the matching calls, filled in onCreate; rejected calls land in the
     * missed list together with missed ones.
     */
    private ArrayList<CallLogData> incomingCallLogDatas;
    private ArrayList<CallLogData> outgoingCallLogDatas;
    private ArrayList<CallLogData> missedCallLogDatas;
    /**
     * The exporters split on the ", " separator in this pattern: the text after the space is the
     * time, and the text before the comma is the date.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
    /**
     * Scratch fields that both exporters reuse for each record's duration breakdown; afterwards
     * they hold only the last record's values.
     */
    long secs = 0;
    long mins = 0;
    long hrs = 0;
    /**
     * Counters filled in onCreate; totalCalls is the sum of the three typed counts, so calls of
     * any other type are left out of it.
     */
    private int totalCalls = 0;
    private int incoming = 0;
    private int outgoing = 0;
    private int missed = 0;
    private ConnectivityManager connMgr;
    /**
     * Sum in seconds of the matching calls' durations, including calls whose type is not counted
     * in any of the three lists.
     */
    private long totalDuration = 0;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private ImageView imgExport;
    /**
     * Separate request codes let onRequestPermissionsResult tell whether a granted permission
     * should continue an Excel or a CSV export.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL = 3234;
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV = 3235;
    private Menu menu;
    private MenuItem settingsItem;
    /**
     * Builds the toolbar, ads and tabs, then loads and filters the call data, then wires the
     * export icon; the filtering needs both the intent extra and the saved preference to be
     * present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.app_name));
        // Analytics setup is wrapped so that any failure is only logged and does not stop the
        // screen from opening.
        try {
            ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID, this);
            String str_name = getClass().getSimpleName();
            Log.e("str_name", str_name);
            ConstantData.AnalyticsView("CallLog Detail");
        } catch (Exception e) {
            Log.e("AnalyticsView", e.toString());
        }
        try {
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("8B48B7E56B6FD1450975305AAA3EE48F")
                    .build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The banner is shown once an ad loads; a failed load hides it so it takes no layout
        // space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }
        });
        connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // An active, connected network only leads to logging the detail counter here; nothing else
        // in this screen reads this check.
        if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected()) {
            Log.e("detailcounter", "" + ConstantData.detailcounter);
        }

        img_back_process = findViewById(R.id.img_back_process);
        img_back_process.setOnClickListener(this);
        viewPager = findViewById(R.id.viewpager);
        // With four pages, a limit of four keeps every tab's fragment alive instead of recreating
        // it when the user swipes.
        viewPager.setOffscreenPageLimit(4);
        // The adapter is set here, before setupWithViewPager, so the tab strip is filled from
        // getPageTitle when it attaches.
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        imgExport = findViewById(R.id.imgExport);

        //call log data storing
        gson = new Gson();
        // The launching intent carries the selected call record as JSON; below, only its number is
        // used to pick the matching calls.
        String str = getIntent().getStringExtra("Log Number");
        if (str != null && str.length() > 0) {
            callLogData = gson.fromJson(str, CallLogData.class);
        }
        preferences = getSharedPreferences("CallLogPreference", MODE_PRIVATE);
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // CallLogData objects rather than maps; a decoding error is swallowed and leaves
            // callLogDatas unset.
            Type type = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();
            str = preferences.getString("logDetailsArray", null);
            if (str != null && str.length() > 0) {
                callLogDatas = gson.fromJson(str, type);
            }
        } catch (Exception e) {
        }

        incomingCallLogDatas = new ArrayList<CallLogData>();
        outgoingCallLogDatas = new ArrayList<CallLogData>();
        missedCallLogDatas = new ArrayList<CallLogData>();
        totalDuration = 0;

        // Single pass over the saved log: numbers are compared ignoring case, and each match adds
        // its duration and goes into at most one typed list.
        for (int i = 0; i < callLogDatas.size(); i++) {
            if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
                // Durations are stored as text holding whole seconds; a value that is not a plain
                // number throws NumberFormatException here.
                totalDuration = totalDuration + Long.parseLong(callLogDatas.get(i).getDuration());
                if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                    incomingCallLogDatas.add(callLogDatas.get(i));
                    incoming++;
                } else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
                    outgoingCallLogDatas.add(callLogDatas.get(i));
                    outgoing++;
                } else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
                    missedCallLogDatas.add(callLogDatas.get(i));
                    missed++;
                }
            }
        }
        totalCalls = incoming + outgoing + missed;
        Log.e("Total Calls", "" + totalCalls);
        Log.i("Incoming : ", incoming + "\n" + "Outgoing : " + outgoing + "\n" + "Missed : " + missed);

        // The export icon opens a small dialog with Excel and CSV choices, repeating the same flow
        // as the action_export menu item.
        imgExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(new_CallLogDetail.this);
                dialog.setContentView(R.layout.dialog_export);

                //finding Id
                TextView txtExportExcel = dialog.findViewById(R.id.txtExportExcel);
                TextView txtExportCSV = dialog.findViewById(R.id.txtExportCSV);

                //set Exel click
                txtExportExcel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Runtime permission checks exist only from Android M; on older versions
                        // the install-time grant applies, so the export runs directly. When the
                        // permission is missing, the export waits for onRequestPermissionsResult
                        // instead of running now.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL);
                            } else {
                                exportToExcel(new_CallLogDetail.this);
                            }
                        } else {
                            exportToExcel(new_CallLogDetail.this);
                        }
                    }
                });

                //set CSV click
                txtExportCSV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV);
                            } else {
                                exportToCSV();
                            }
                        } else {
                            exportToCSV();
                        }
                    }
                });

                //Dialog Title
                dialog.setTitle(getString(R.string.export));

                //Display Dialog
                dialog.show();
            }
        });
    }

    /**
     * Sets each tab's icon from tabIcons by position; the tab layout must already hold at least
     * four tabs.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);
    }

    /**
     * Inflates the menu and keeps references to the menu and to its export item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        getMenuInflater().inflate(R.menu.activity_menu, menu1);
        this.menu = menu1;
        settingsItem = menu.findItem(R.id.action_export);
        return true;
    }

    /**
     * Page order here fixes the tab order and must line up with tabIcons: statistics, incoming,
     * outgoing, missed.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Fragment_All_Calls(), getResources().getString(R.string.Statistics));
        adapter.addFragment(new Fragment_Incoming(), getResources().getString(R.string.incoming_call));
        adapter.addFragment(new Fragment_Outgoing(), getResources().getString(R.string.outgoing_call));
        adapter.addFragment(new Fragment_Missed_Calls(), getResources().getString(R.string.missed_call));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the back image registered in onCreate; it behaves like the system back
     * key.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back_process) {

            onBackPressed();

        }
    }


    /**
     * Pager adapter backed by two index-aligned lists, so a fragment and its title share the same
     * position.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {

            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists together to keep fragments and titles aligned; these calls must
         * happen before the adapter is attached.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Writes the matching calls to a fixed .xls file, replacing any earlier export, then announces
     * the file and shares it. Every exception is caught and only printed, so a failure shows
     * nothing to the user.
     */
    private void exportToExcel(Context ctx) {
        try {
            // The temporary cache file is created and deleted only to log a path; path_Excel is
            // reassigned below, so the workbook is written elsewhere.
            File myFile = File.createTempFile("CallLogMonitor", ".xls", getCacheDir());
            String path_Excel = myFile.getAbsolutePath();
            Log.e("XLS Path:", path_Excel);
            myFile.delete();

            // Both exporters share this folder under the external storage root and create it on
            // first use.
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            path_Excel = folder.getAbsolutePath() + "/CallLogMonitor.xls";
            Log.e("XLS File Path 2:", path_Excel);
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path_Excel));
            WritableSheet excelSheet = workbook.createSheet("First Sheet", 0);

            Label label = null;
            // Row 0 holds the six headers, one Label per column index from 0 to 5.
            for (int j = 0; j <= 5; j++) {
                if (j == 0) {
                    label = new Label(j, 0, "Name"); // put the name in A1
                } else if (j == 1) {
                    label = new Label(j, 0, "Number"); // put the number in B1
                } else if (j == 2) {
                    label = new Label(j, 0, "Date"); // put the call date in C1
                } else if (j == 3) {
                    label = new Label(j, 0, "Time"); // put the call time in D1
                } else if (j == 4) {
                    label = new Label(j, 0, "Call Duration"); // put the call
                    // duration in E1
                } else if (j == 5) {
                    label = new Label(j, 0, "type"); // put the call type in F1
                }
                // Add the created Labels to the sheet
                excelSheet.addCell(label);
            }

            String type = "";
            // Row numbers count only matching records, so the first data row is 1, just under the
            // headers, with no gaps for skipped entries.
            int row = 0;
            for (int i = 0; i < callLogDatas.size(); i++) {
                if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
                    row++;
                    String callDate = simpleDateFormat.format(callLogDatas.get(i).getDate());
                    // With the pattern "dd-MM-yyyy, HH:mm:ss", the first space follows the comma.
                    // The time is everything after that space, and the date is everything before
                    // the comma, which the minus one drops.
                    String time = callDate.substring(callDate.indexOf(" ") + 1);
                    String date = callDate.substring(0, callDate.indexOf(" ") - 1);

                    type = "";
                    // Types other than incoming, outgoing, missed or rejected leave the type cell
                    // empty.
                    if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                        type = "Incoming";
                    } else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
                        type = "Outgoing";
                    } else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
                        type = "Miss call";
                    }
                    // Splits whole seconds into h:m:s; for example, 3725 gives hrs 1, mins 125 /
                    // 60 = 2 and secs 5, written below as "01:02:05".
                    secs = Long.parseLong(callLogDatas.get(i).getDuration());
                    hrs = secs / 3600;
                    mins = secs % 3600 / 60;
                    secs = secs % 60;

                    String hour = "";
                    String minute = "";
                    String second = "";

                    // Pads each part to two digits; hours of 100 or more simply print all their
                    // digits.
                    if (hrs < 10) {
                        hour = "0" + hrs;
                    } else {
                        hour = "" + hrs;
                    }
                    if (mins < 10) {
                        minute = "0" + mins;
                    } else {
                        minute = "" + mins;
                    }
                    if (secs < 10) {
                        second = "0" + secs;
                    } else {
                        second = "" + secs;
                    }
                    String callDuration = hour + ":" + minute + ":" + second;

                    // Fills one row with the same six columns as the header, in the same order.
                    for (int j = 0; j <= 5; j++) {
                        if (j == 0) {
                            label = new Label(j, row, callLogDatas.get(i).getName());
                        } else if (j == 1) {
                            label = new Label(j, row, callLogDatas.get(i).getNumber());
                        } else if (j == 2) {
                            label = new Label(j, row, date);
                        } else if (j == 3) {
                            label = new Label(j, row, time);
                        } else if (j == 4) {
                            label = new Label(j, row, callDuration);
                        } else if (j == 5) {
                            label = new Label(j, row, type);
                        }
                        // Add the created Labels to the sheet
                        excelSheet.addCell(label);

                    }
                }
            }

            // Write and close the workbook
            workbook.write();
            // write() outputs the sheet contents, and closing releases the file before the scanner
            // and share steps use it.
            workbook.close();

            // The scan broadcast makes the new file visible to other apps; before KitKat, a
            // media-mounted broadcast for the path is sent instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(path_Excel));
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path_Excel)));
            }
            // Shares the file by a plain file URI through a chooser, so the user picks the target
            // app.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("application/vnd.ms-excel");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path_Excel));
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
     * Builds the same six columns as the Excel export into CallLogInfo and writes them with
     * opencsv, overwriting the previous CSV at a fixed path. Only IOException is caught here, so
     * other runtime errors propagate to the caller.
     */
    private void exportToCSV() {
        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String path_CSV = folder.getAbsolutePath() + "/CallLogMonitor.csv";
            // FileWriter replaces any existing file; the header row is written first and the data
            // rows after it.
            CSVWriter writer = new CSVWriter(new FileWriter(path_CSV));
            String[] header = {"Name", "Number", "Date", "Time", "Call Duration", "type"};
            writer.writeNext(header);

            List<String[]> CallLogInfo = new ArrayList<>();

            String type = "";
            for (int i = 0; i < callLogDatas.size(); i++) {
                // Same filter and per-record formatting as the Excel export, so both files contain
                // identical rows for the same data.
                if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {

                    String callDate = simpleDateFormat.format(callLogDatas.get(i).getDate());
                    String time = callDate.substring(callDate.indexOf(" ") + 1);
                    String date = callDate.substring(0, callDate.indexOf(" ") - 1);

                    type = "";
                    if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                        type = "Incoming";
                    } else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
                        type = "Outgoing";
                    } else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
                        type = "Miss call";
                    }

                    secs = Long.parseLong(callLogDatas.get(i).getDuration());
                    hrs = secs / 3600;
                    mins = secs % 3600 / 60;
                    secs = secs % 60;

                    String hour = "";
                    String minute = "";
                    String second = "";

                    if (hrs < 10) {
                        hour = "0" + hrs;
                    } else {
                        hour = "" + hrs;
                    }
                    if (mins < 10) {
                        minute = "0" + mins;
                    } else {
                        minute = "" + mins;
                    }
                    if (secs < 10) {
                        second = "0" + secs;
                    } else {
                        second = "" + secs;
                    }
                    String callDuration = hour + ":" + minute + ":" + second;

                    CallLogInfo.add(new String[]{callLogDatas.get(i).getName(),
                            callLogDatas.get(i).getNumber(),
                            date,
                            time,
                            callDuration,
                            type});
                }
            }
            // writeAll appends the collected rows after the header, and close flushes them to
            // disk.
            writer.writeAll(CallLogInfo);
            writer.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(path_CSV));
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path_CSV)));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/csv");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path_CSV));
            startActivity(Intent.createChooser(sendIntent, "Send email..."));
        } catch (IOException e) {
            Log.e("Exception Exporting CSV file.", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Handles the toolbar up arrow as back and the export item by opening the export dialog. Other
     * items go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){


            case android.R.id.home:
                onBackPressed();
                break;
            // Same dialog and permission flow as the export icon in onCreate, using the same
            // request codes.
            case R.id.action_export:
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_export);

                //finding Id
                TextView txtExportExcel = dialog.findViewById(R.id.txtExportExcel);
                TextView txtExportCSV = dialog.findViewById(R.id.txtExportCSV);

                //set Exel click
                txtExportExcel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL);
                            } else {
                                exportToExcel(new_CallLogDetail.this);
                            }
                        } else {
                            exportToExcel(new_CallLogDetail.this);
                        }
                    }
                });

                //set CSV click
                txtExportCSV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV);
                            } else {
                                exportToCSV();
                            }
                        } else {
                            exportToCSV();
                        }
                    }
                });

                //Dialog Title
                dialog.setTitle(getString(R.string.export));

                //Display Dialog
                dialog.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Maps a banner ad error code to a short text; any code outside the four listed ones yields an
     * empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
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

    /**
     * Resumes the export the user picked once write permission is granted; an empty result array
     * or a denial does nothing. Unknown request codes are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportToCSV();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportToExcel(new_CallLogDetail.this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
