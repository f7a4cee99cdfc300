/*
 * Robolectric tests drive MainActivity against a fake phone built with the AppTestSupport helpers,
 * and check the call-log tab. They cover its list rows and colours, search, permission prompts,
 * preference cache and CSV and Excel export. Each test seeds contacts and calls, grants
 * permissions and launches the activity. It then waits for the list adapter before asserting,
 * because the tab loads its rows in the background. Launches within one test share the
 * "CallLogPreference" file, which holds the newest call date and the shown rows as JSON, so a
 * later launch reads only newer calls. One test sets the static ConstantData.deleteFlag and must
 * clear it again.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static com.galnolia.restoredeleted.callslog.callhistory.tracker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /**
     * The action Android puts on the intent that Activity.requestPermissions starts for a result;
     * Robolectric records that intent, which lets requests() tell permission prompts apart from
     * other started activities.
     */
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Both permissions the call-log tab asks for together, in the order asserted against the
     * request intent's extra.
     */
    private static final String[] READ = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
    /**
     * Parallel to READ: one result per requested permission, in the same order.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    /**
     * Expected call-log rows, newest call first, as name | number | date, time | duration. A
     * number with no contact appears in the name slot with its spaces kept, and 3725 s becomes
     * 01:02:05.
     */
    private static final List<String> ROWS = Arrays.asList(
            "+15550199 | +15550199 | 06-05-2023, 09:00:00 | 00:00:00",
            "Alice Moreau | +15550101 | 06-05-2023, 08:00:00 | 00:02:05",
            "Bob Lindqvist | +15550102 | 06-05-2023, 07:08:09 | 01:02:05",
            "+1 555 0104 | +15550104 | 06-05-2023, 06:00:00 | 00:00:59");
    /**
     * Expected export once csvRows or sheetRows joins the cells with |: header first, then
     * separate date and time cells, an empty name for unknown numbers and a type word; the
     * rejected call seeded below exports as Miss call.
     */
    private static final List<String> EXPORT = Arrays.asList(
            "Name|Number|Date|Time|Call Duration|type",
            "|+15550199|06-05-2023|09:00:00|00:00:00|Miss call",
            "Alice Moreau|+15550101|06-05-2023|08:00:00|00:02:05|Incoming",
            "Bob Lindqvist|+15550102|06-05-2023|07:08:09|01:02:05|Outgoing",
            "|+1 555 0104|06-05-2023|06:00:00|00:00:59|Miss call");

    /**
     * GregorianCalendar counts months from zero, so 4 is the fifth month, printed as 05 after day
     * 06 in the rows; the result is local-time milliseconds.
     */
    private static long at(int hour, int minute, int second) {
        return new GregorianCalendar(2023, 4, 6, hour, minute, second).getTimeInMillis();
    }

    @Before
    public void phone() {
        // Each test starts from the fake phone that AppTestSupport sets up, before any contact,
        // call or grant is added.
        registerPhone();
    }

    /**
     * Two named contacts and four calls an hour apart, newest first; the fourth number has spaces
     * and matches no contact, and its rejected type is expected to be treated as missed.
     */
    private static void seed() {
        addContact("Alice Moreau", "+15550101", false, null);
        addContact("Bob Lindqvist", "+15550102", false, null);
        addCall("+15550199", at(9, 0, 0), 0, CallLog.Calls.MISSED_TYPE);
        addCall("+15550101", at(8, 0, 0), 125, CallLog.Calls.INCOMING_TYPE);
        addCall("+15550102", at(7, 8, 9), 3725, CallLog.Calls.OUTGOING_TYPE);
        addCall("+1 555 0104", at(6, 0, 0), 59, CallLog.Calls.REJECTED_TYPE);
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // are attached and have begun loading.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView loaded(Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.lstCallLog);
        // The fragment sets the adapter only once its load has finished, even with no calls, so a
        // non-null adapter marks a finished load.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static Fragment_Call_logs callLogs(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Page 0 of the pager is the call-log fragment; tests use it to hand permission results
        // straight to the fragment.
        return (Fragment_Call_logs) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
    }

    private static SharedPreferences cache() {
        // The tab keeps LastCallLogDate, the newest call time in milliseconds as a string, and
        // logDetailsArray, the shown rows as Gson JSON, in this file. It outlives an activity, so
        // later launches in the same test read it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
    }

    /** Every permission request so far (Contact_Tab asks after Fragment_Call_logs, hiding its request). */
    private static List<ShadowActivity.IntentForResult> requests(Activity activity) {
        List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Draining every queued for-result start empties the queue, so a later call sees only
        // requests made after this one; starts that are not permission requests are dropped.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (PERMISSIONS_ACTION.equals(next.intent.getAction())) {
                requests.add(next);
            }
        }
        return requests;
    }

    /** The call-log tab's request for its permissions (code 121), or null. */
    private static ShadowActivity.IntentForResult asked(Activity activity) {
        ShadowActivity.IntentForResult asked = null;
        for (ShadowActivity.IntentForResult r : requests(activity)) {
            // Requests made from a support-library fragment carry the fragment's index above the
            // low 16 bits, so only the low half is compared with 121; the last match wins.
            if ((r.requestCode & 0xffff) == 121) {
                asked = r;
            }
        }
        return asked;
    }

    private static Intent chooser(Activity activity) {
        Intent next;
        // Consumes started activities until a chooser appears and returns null when none is left;
        // anything started before the chooser is thrown away.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) {
        }
        return next;
    }

    private static void idle() {
        // Runs every task already posted to the main looper, which Robolectric's paused looper
        // does not run on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsToolbarTabsMenuAndStartsService() {
        grant(READ);
        MainActivity activity = launch();
        // Lets posted start-up work run before the toolbar and the started-service queue are read.
        idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The title is set through the support action bar and read back from the toolbar view,
        // which matches only if the activity installed that toolbar as its action bar.
        activity.getSupportActionBar().setTitle("Tracker");
        assertEquals("Tracker", toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_refresh));

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        int[] titles = {R.string.Call_log, R.string.All_contacts, R.string.Statistic};
        // The tabs must follow the order of the titles array: call log, all contacts, statistics.
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        assertTrue(adapter.getItem(0) instanceof Fragment_Call_logs);
        assertTrue(adapter.getItem(1) instanceof Contact_Tab);

        // Launching the activity must have started CallNoteService; the application shadow records
        // services started from any context.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallNoteService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void listShowsCallsSavesCacheAndLaterLoadAddsOnlyNewerCalls() throws Exception {
        seed();
        grant(READ);
        MainActivity activity = launch();
        ListView list = loaded(activity);
        // The first launch reads the whole log, so every seeded call appears.
        assertEquals(ROWS, rows(list));
        // Missed and rejected calls share the red background, incoming is green and outgoing blue,
        // one colour per row of ROWS.
        int[] colours = {R.color.missed_background_red, R.color.incoming_background_green,
                R.color.outgoing_background_blue, R.color.missed_background_red};
        for (int i = 0; i < colours.length; i++) {
            // getView builds each row from the adapter directly, so the check does not depend on
            // which rows a layout pass would create.
            View icon = list.getAdapter().getView(i, null, list).findViewById(R.id.imgIsIncoming);
            assertEquals(activity.getResources().getColor(colours[i]), ((ColorDrawable) icon.getBackground()).getColor());
        }
        // The saved date is that of the newest call, 9:00, written as a decimal millisecond
        // string.
        assertEquals(String.valueOf(at(9, 0, 0)), cache().getString("LastCallLogDate", null));
        // The cached array holds the same four rows in the shown order, so index 1 is the named
        // incoming call and index 3 the spaced number.
        CallLogData[] saved = new Gson().fromJson(cache().getString("logDetailsArray", null), CallLogData[].class);
        assertEquals(4, saved.length);
        assertEquals("Alice Moreau", saved[1].getName());
        assertEquals("+1 555 0104", saved[3].getNumber());

        // A contact added now would name the cached "+15550199" only if the whole log were read again.
        addContact("Carol", "+15550199", false, null);
        // Both new calls are later than the saved 9:00 date, so the next launch reads only them
        // and puts them in front of the cached rows, newest first.
        addCall("+15550102", at(10, 0, 0), 30, CallLog.Calls.OUTGOING_TYPE);
        addCall("+15550101", at(10, 30, 0), 7, CallLog.Calls.INCOMING_TYPE);
        List<String> expected = new ArrayList<>(ROWS);
        expected.add(0, "Bob Lindqvist | +15550102 | 06-05-2023, 10:00:00 | 00:00:30");
        expected.add(0, "Alice Moreau | +15550101 | 06-05-2023, 10:30:00 | 00:00:07");
        // A second activity in the same test shares the preferences file with the first, and that
        // file drives the partial read.
        assertEquals(expected, rows(loaded(launch())));
        // The saved date moves up to the newest added call.
        assertEquals(String.valueOf(at(10, 30, 0)), cache().getString("LastCallLogDate", null));
    }

    @Test
    public void resumeWithDeleteFlagShowsTheListSavedMeanwhile() throws Exception {
        seed();
        grant(READ);
        // The loads wait until the screen has resumed.
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued here instead of run, so setup() reaches resume before any load
        // has happened.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // With this static flag set, resume shows the list saved in the cache; the finally block
        // clears it so later tests start without it.
        ConstantData.deleteFlag = true;
        try {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // Runs the queued loads only once the screen has resumed.
            loads.forEach(Runnable::run);
            ListView list = loaded(screen.get());
            assertEquals(ROWS, rows(list));
            CallLogData[] saved = new Gson().fromJson(cache().getString("logDetailsArray", null), CallLogData[].class);
            // Replaces the saved rows with two of them; commit writes synchronously, so the resume
            // below reads the new value.
            cache().edit().putString("logDetailsArray", new Gson().toJson(Arrays.asList(saved[1], saved[3]))).commit();
            // Pausing and resuming with the flag set makes the list show only the two cached rows,
            // not the provider's four.
            screen.pause().resume();
            assertEquals(Arrays.asList(ROWS.get(1), ROWS.get(3)), rows(list));
        } finally {
            ConstantData.deleteFlag = false;
        }
    }

    @Test
    public void noCallsShowsNoLogsText() throws Exception {
        grant(READ);
        MainActivity activity = launch();
        // With no calls the load still finishes and sets an adapter, so this wait does not hang.
        ListView list = loaded(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoLogs).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // No date is saved when there is no call, so a later launch would read the whole log
        // again.
        assertFalse(cache().contains("LastCallLogDate"));
    }

    @Test
    public void refusedContactsPermissionAsksForBothAndLoadsOnlyAfterGrant() throws Exception {
        seed();
        // The call log permission alone is not enough either.
        grant(Manifest.permission.READ_CONTACTS);
        // With only contacts granted, the tab still asks; the request is queued and never
        // answered.
        assertNotNull(asked(launch()));
        // Grants pile up on the application within a test, so the contacts grant from above must
        // be withdrawn explicitly.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        grant(Manifest.permission.READ_CALL_LOG);
        MainActivity activity = launch();
        ShadowActivity.IntentForResult asked = asked(activity);
        assertNotNull(asked);
        // The request names both permissions in READ's order, though only contacts was missing.
        assertArrayEquals(READ, asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        ListView list = (ListView) activity.findViewById(R.id.lstCallLog);
        // Handing the fragment a denial with the plain code 121 must leave the list without an
        // adapter and the cache untouched.
        callLogs(activity).onRequestPermissionsResult(121, READ,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idles so any work the denial posted has run before the checks.
        idle();
        assertNull(list.getAdapter());
        assertFalse(cache().contains("LastCallLogDate"));
        assertFalse(cache().contains("logDetailsArray"));

        grant(READ);
        // This result goes through the activity with the full request code, fragment bits
        // included, so the activity passes it to the fragment that asked; with both permissions
        // granted the load now runs.
        activity.onRequestPermissionsResult(asked.requestCode, READ, GRANTED);
        assertEquals(ROWS, rows(loaded(activity)));
        assertTrue(cache().contains("logDetailsArray"));
    }

    @Test
    public void searchFiltersByNameThenNumberAndEmptyShowsAll() throws Exception {
        seed();
        grant(READ);
        MainActivity activity = launch();
        final ListView list = loaded(activity);
        EditText search = (EditText) activity.findViewById(R.id.edtSearch);

        // Name matching ignores case: MOR matches only Alice Moreau.
        search.setText("MOR");
        // Filtering may finish after setText returns, so the count is polled rather than read at
        // once.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(ROWS.get(1)), rows(list));

        // Number match on named entries only: the unnamed numbers also hold "5550" but stay out.
        search.setText("5550");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Rows 1 and 2 are the named contacts; rows 0 and 3 hold the digits too but have no
        // contact name, and the number match skips them.
        assertEquals(ROWS.subList(1, 3), rows(list));

        search.setText("");
        // Clearing the text restores all rows once posted work has run, with no wait on the count.
        idle();
        assertEquals(ROWS, rows(list));
    }

    private static Dialog openExport(MainActivity activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_export));
        // The export menu item opens a dialog, and the latest dialog Robolectric recorded is taken
        // to be it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static File exported(String name) {
        // Exports are written to a callLog folder under Robolectric's external storage directory.
        return new File(Environment.getExternalStorageDirectory(), "callLog/" + name);
    }

    private static List<String> csvRows(File csv) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            // Turns quoted CSV cells into |-joined text. "," between two quoted cells and ," after
            // an unquoted cell both become |, then the remaining quotes are removed, so the header
            // becomes Name|Number|Date|Time|Call Duration|type.
            rows.add(line.replace("\",\"", "|").replace(",\"", "|").replace("\"", ""));
        }
        return rows;
    }

    private static List<String> sheetRows(File xls) throws Exception {
        // Reads the first sheet with JExcelAPI and joins the first six columns of each row with |,
        // header included, matching the shape of EXPORT.
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < 6; c++) {
                row.append(c == 0 ? "" : "|").append(sheet.getCell(c, r).getContents());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void exportWritesCsvAndExcelOfWholeLogAndSharesIt() throws Exception {
        seed();
        grant(READ);
        // Storage is granted up front, so the export writes at once instead of asking.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        loaded(activity);

        openExport(activity).findViewById(R.id.txtExportCSV).performClick();
        File csv = exported("callLog_csv.csv");
        // Every cell in the file is quoted, header included.
        assertEquals("\"Name\",\"Number\",\"Date\",\"Time\",\"Call Duration\",\"type\"",
                Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8).get(0));
        assertEquals(EXPORT, csvRows(csv));
        // The chooser wraps the real share intent in EXTRA_INTENT, and its stream extra must point
        // at the file just written.
        Intent send = chooser(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(csv.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        openExport(activity).findViewById(R.id.txtExportExcel).performClick();
        assertEquals(EXPORT, sheetRows(exported("callLog_Excel.xls")));
        // chooser() already consumed the CSV chooser, so this one belongs to the Excel export.
        send = chooser(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(exported("callLog_Excel.xls").getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void exportWithoutStorageAsksThenRunsChosenExport() throws Exception {
        seed();
        grant(READ);
        MainActivity activity = launch();
        loaded(activity);

        // Without storage permission, choosing Excel only asks for it.
        openExport(activity).findViewById(R.id.txtExportExcel).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // 123 is compared on the low 16 bits, where the code sits when a fragment makes the
        // request.
        assertEquals(123, asked.requestCode & 0xffff);
        // Nothing is written or shared until the answer arrives.
        assertFalse(exported("callLog_Excel.xls").exists());
        assertNull(chooser(activity));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeding the grant back with the recorded full code runs the pending Excel export; the
        // CSV file never appears, so only the export chosen before the prompt resumes.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(EXPORT, sheetRows(exported("callLog_Excel.xls")));
        assertFalse(exported("callLog_csv.csv").exists());
        assertNotNull(chooser(activity));
    }
}
