/*
 * Robolectric tests for the call details screens. setUp registers the content provider with one
 * contact that has an 8 by 8 PNG photo. It also saves eight calls as JSON under logDetailsArray in
 * CallLogPreference: five for that contact's number with types 1, 2, 3, 5 and 1, two for a second
 * number placed among them, and one unnamed missed call. Each test opens a screen with an entry
 * passed as JSON in the Log Number extra. It then checks counts, talk time, per-type lists, the
 * permission-gated call dialog and the CSV or Excel exports against values computed from those
 * calls.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.Gson;
import com.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static com.galnolia.restoredeleted.callslog.callhistory.tracker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallDetailTest {

    /**
     * All the a-entries share number A, so the screen must group them by number. T anchors the
     * dates, and H is one hour in milliseconds.
     */
    private static final String A = "+15550101", NAME = "Alice Moreau";
    private static final long T = 1700000000000L, H = 3600000L;
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The expected counts for A follow from the types: incoming a1 and a5 give 2, outgoing a2
     * gives 1, and missed a3 plus rejected a4 give 2, for a total of 5. Incoming talk time is 125
     * + 3600 = 3725 s, and outgoing is 65 s.
     */
    private final CallLogData a1 = call(NAME, A, T - H, 125, 1), a2 = call(NAME, A, T - 2 * H, 65, 2),
            a3 = call(NAME, A, T - 3 * H, 0, 3), a4 = call(NAME, A, T - 4 * H, 0, 5), a5 = call(NAME, A, T - 5 * H, 3600, 1),
            c1 = call(null, "+15550103", T - 6 * H, 0, 3);

    private static CallLogData call(String name, String number, long date, int duration, int type) {
        CallLogData c = new CallLogData();
        c.setName(name);
        c.setNumber(number);
        c.setDate(date);
        c.setDuration(String.valueOf(duration));
        c.setType(type);
        return c;
    }

    @Before
    public void setUp() {
        registerPhone();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        addContact(NAME, A, false, photo.toByteArray());
        // Calls are saved newest first, and the second number's call at T - H - 1000 sits between
        // a1 and a2. Filtering must therefore go by number, not by runs of neighbouring entries.
        List<CallLogData> log = Arrays.asList(a1, call("Bob", "+15550102", T - H - 1000, 40, 2), a2, a3, a4, a5,
                call("Bob", "+15550102", T - 7 * H, 10, 1), c1);
        // commit writes synchronously, before any test opens a screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("CallLogPreference", 0).edit()
                .putString("logDetailsArray", new Gson().toJson(log)).commit();
    }

    private static Intent intent(Class<?> screen, CallLogData entry) {
        // The screens read the chosen entry from the Log Number extra as Gson JSON.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Log Number", new Gson().toJson(entry));
    }

    /** Opens the details screen for entry and waits until its four pages have views. */
    private static new_CallLogDetail open(CallLogData entry) throws Exception {
        new_CallLogDetail activity = Robolectric.buildActivity(new_CallLogDetail.class, intent(new_CallLogDetail.class, entry)).setup().get();
        // Polls until all four pages have views, so tests can read any page, not only the one on
        // screen.
        waitUntil(() -> {
            for (int i = 0; i < 4; i++) {
                if (page(activity, i).getView() == null) return false;
            }
            return true;
        });
        return activity;
    }

    private static Fragment page(Activity activity, int i) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity, int page) {
        return (ListView) page(activity, page).getView().findViewById(R.id.lstCallLog);
    }

    private static String fmt(String pattern, long date) {
        // Formats in the JVM's default time zone, so the expected strings follow the zone the
        // tests run in.
        return new SimpleDateFormat(pattern).format(date);
    }

    private static String row(CallLogData c, String duration) {
        // Fields are in the order rows() joins a row's visible texts. For example, a1 gives its
        // name, its number, its date with time to the second, then 00:02:05.
        return c.getName() + " | " + c.getNumber() + " | " + fmt("dd-MM-yyyy, HH:mm:ss", c.getDate()) + " | " + duration;
    }

    private static String cells(CallLogData c, String duration, String type) {
        return String.join(",", c.getName(), c.getNumber(), fmt("dd-MM-yyyy", c.getDate()), fmt("HH:mm:ss", c.getDate()), duration, type);
    }

    private List<String> expectedExport() {
        // Only A's five calls appear, in saved order. Durations become HH:mm:ss (125 s is
        // 00:02:05, 3600 s is 01:00:00), and types 3 and 5 both read Miss call.
        return Arrays.asList("Name,Number,Date,Time,Call Duration,type", cells(a1, "00:02:05", "Incoming"),
                cells(a2, "00:01:05", "Outgoing"), cells(a3, "00:00:00", "Miss call"), cells(a4, "00:00:00", "Miss call"),
                cells(a5, "01:00:00", "Incoming"));
    }

    private static List<String> csv(File file) throws Exception {
        List<String> lines = new ArrayList<>();
        // Each CSV record is rejoined with commas so it compares directly with cells(). None of
        // the expected fields contains a comma.
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            for (String[] r : reader.readAll()) lines.add(String.join(",", r));
        }
        return lines;
    }

    private static List<String> xls(File file) throws Exception {
        List<String> lines = new ArrayList<>();
        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        for (int r = 0; r < sheet.getRows(); r++) {
            List<String> cells = new ArrayList<>();
            // Only the first six columns are read, the six that the header names.
            for (int c = 0; c < 6; c++) cells.add(sheet.getCell(c, r).getContents());
            lines.add(String.join(",", cells));
        }
        book.close();
        return lines;
    }

    private static void assertChooser(ShadowActivity shadow, String type, File file) {
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser must wrap an ACTION_SEND of this MIME type whose stream is a file URI
        // pointing at the exported file.
        assertEquals(type, send.getType());
        assertEquals("file://" + file.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private static void assertCall(ShadowActivity shadow) {
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + A, call.getData().toString());
    }

    private static View click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicks inside the most recent dialog after asserting it is on screen. It returns the
        // dialog's content view so its fields can still be read after the click.
        dialog.findViewById(id).performClick();
        return dialog.findViewById(android.R.id.content);
    }

    @Test
    public void detailsShowCountsTalkTimeChartAndListsOfOneNumber() throws Exception {
        new_CallLogDetail activity = open(a3);
        // There are four pages: statistics, then the incoming, outgoing and missed lists, as the
        // list checks below show.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        View all = page(activity, 0).getView();
        assertEquals(NAME, text(all, R.id.txtName));
        // The screen was opened from a3, a missed call, yet the counts cover all of A's calls.
        assertEquals("2 1 2 5", text(all, R.id.txtIncomingValue) + " " + text(all, R.id.txtOutgoingValue) + " "
                + text(all, R.id.txtMissedValue) + " " + text(all, R.id.txtTotalCallsValue));
        // 3725 s of incoming talk time is 1 h 2 min 5 s.
        assertEquals("01h 02m 05s", text(all, R.id.txttotalhour_incoming));
        assertEquals("00h 01m 05s", text(all, R.id.txttotalhour_outgoing));
        // The 8-pixel width shows that the contact's photo from setUp was decoded into the view.
        assertEquals(8, ((BitmapDrawable) ((ImageView) all.findViewById(R.id.img_photo)).getDrawable()).getBitmap().getWidth());
        assertChart((PieChart) all.findViewById(R.id.chart1), "[Incoming, Outgoing, Missed]", "2.0 1.0 2.0 ",
                Fragment_All_Calls.MY_COLORS);
        // A view built again for the same page shows the same counts and talk time.
        Fragment stats = page(activity, 0);
        // Detach and attach rebuild the page's view on the same fragment. Seeing the same figures
        // afterwards shows the counts are neither added twice nor lost.
        activity.getSupportFragmentManager().beginTransaction().detach(stats).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(stats).commitNow();
        all = stats.getView();
        assertEquals("2 1 2 5 01h 02m 05s", text(all, R.id.txtIncomingValue) + " " + text(all, R.id.txtOutgoingValue) + " "
                + text(all, R.id.txtMissedValue) + " " + text(all, R.id.txtTotalCallsValue) + " "
                + text(all, R.id.txttotalhour_incoming));

        // The lists on pages 1 to 3 keep saved order: incoming a1 and a5, outgoing a2, then missed
        // a3 and rejected a4.
        assertEquals(Arrays.asList(row(a1, "00:02:05"), row(a5, "01:00:00")), rows(list(activity, 1)));
        assertEquals(Arrays.asList(row(a2, "00:01:05")), rows(list(activity, 2)));
        assertEquals(Arrays.asList(row(a3, "00:00:00"), row(a4, "00:00:00")), rows(list(activity, 3)));

        // A number with only missed calls: one slice, its name shown as the number.
        activity = open(c1);
        all = page(activity, 0).getView();
        assertEquals("+15550103 0 0 1 1", text(all, R.id.txtName) + " " + text(all, R.id.txtIncomingValue) + " "
                + text(all, R.id.txtOutgoingValue) + " " + text(all, R.id.txtMissedValue) + " " + text(all, R.id.txtTotalCallsValue));
        // Only MY_COLORS[2] is passed, so the lone slice must keep the missed colour rather than
        // the first colour in the array.
        assertChart((PieChart) all.findViewById(R.id.chart1), "[Missed]", "1.0 ", Fragment_All_Calls.MY_COLORS[2]);
        // The incoming list is hidden when the number has no incoming calls.
        assertEquals(View.GONE, list(activity, 1).getVisibility());
    }

    private static void assertChart(PieChart chart, String labels, String values, int... colors) {
        PieData data = chart.getData();
        assertEquals(labels, data.getXVals().toString());
        StringBuilder shown = new StringBuilder();
        // Walks the data set's entries, checking entry i against colors[i] and collecting its
        // value. Values print as floats, which is why 2 appears as 2.0.
        for (int i = 0; i < data.getDataSet().getEntryCount(); i++) {
            shown.append(data.getDataSet().getYVals().get(i).getVal()).append(' ');
            assertEquals(colors[i], data.getDataSet().getColor(i));
        }
        assertEquals(values, shown.toString());
    }

    @Test
    public void tapOnRowOpensDialogThatCallsOnlyWithCallPermission() throws Exception {
        new_CallLogDetail activity = open(a1);
        ShadowActivity shadow = shadowOf(activity);
        ListView missed = list(activity, 3);
        // Row 1 of the missed list is a4.
        missed.performItemClick(missed.getAdapter().getView(1, null, missed), 1, 0);
        View dialog = click(R.id.txt_call_fav);
        assertEquals(NAME, text(dialog, R.id.fav_txtname_dialog));
        assertEquals(A, text(dialog, R.id.fav_txtnumber_dialog));
        // Without CALL_PHONE, the dialog's call button only requests that permission.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
        page(activity, 0).getView().findViewById(R.id.ll_call).performClick();
        click(R.id.txt_call_fav);
        // Drains every started activity; none may be a call while the permission is missing.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }

        // After the grant, the same button starts ACTION_CALL with the data tel: followed by A.
        grant(Manifest.permission.CALL_PHONE);
        missed.performItemClick(missed.getAdapter().getView(0, null, missed), 0, 0);
        click(R.id.txt_call_fav);
        assertCall(shadow);

        // The statistics page's contact block opens the same dialog for the chosen number.
        page(activity, 0).getView().findViewById(R.id.ll_call).performClick();
        dialog = click(R.id.txt_call_fav);
        assertEquals(NAME + " " + A, text(dialog, R.id.fav_txtname_dialog) + " " + text(dialog, R.id.fav_txtnumber_dialog));
        assertCall(shadow);
    }

    @Test
    public void exportWritesOnlyThisNumberAfterStoragePermission() throws Exception {
        new_CallLogDetail activity = open(a2);
        ShadowActivity shadow = shadowOf(activity);
        File dir = new File(Environment.getExternalStorageDirectory(), "callLog");
        File csv = new File(dir, "CallLogMonitor.csv"), xls = new File(dir, "CallLogMonitor.xls");

        // imgExport and the action_export menu item open the same export dialog.
        activity.findViewById(R.id.imgExport).performClick();
        click(R.id.txtExportCSV);
        assertArrayEquals(WRITE, shadow.getLastRequestedPermission().requestedPermissions);
        // 3235 is the request code for CSV and 3234 the code for Excel. A file is written only
        // when a grant arrives for its code; a denial writes nothing.
        assertEquals(3235, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3235, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(csv.exists());
        activity.onRequestPermissionsResult(3235, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(expectedExport(), csv(csv));
        assertChooser(shadow, "text/csv", csv);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        click(R.id.txtExportExcel);
        assertEquals(3234, shadow.getLastRequestedPermission().requestCode);
        assertFalse(xls.exists());
        activity.onRequestPermissionsResult(3234, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(expectedExport(), xls(xls));
        assertChooser(shadow, "application/vnd.ms-excel", xls);

        // With the permission held, both entries export at once.
        grant(WRITE);
        // The files are deleted first, so the next assertions read files written under the held
        // permission, not the earlier ones.
        assertTrue(csv.delete() && xls.delete());
        activity.findViewById(R.id.imgExport).performClick();
        // With the permission already held, the export writes and shares at once, with no
        // permission request.
        click(R.id.txtExportExcel);
        assertEquals(expectedExport(), xls(xls));
        assertChooser(shadow, "application/vnd.ms-excel", xls);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        click(R.id.txtExportCSV);
        assertEquals(expectedExport(), csv(csv));
        assertChooser(shadow, "text/csv", csv);
    }

    @Test
    public void olderDetailsScreenShowsCountsLogsCallAndExport() throws Exception {
        CallLogDetail activity = Robolectric.buildActivity(CallLogDetail.class, intent(CallLogDetail.class, a4)).setup().get();
        View root = activity.getWindow().getDecorView();
        // The older screen shows total talk time, 3725 + 65 = 3790 s, as 01:03:10, alongside the
        // same counts as the new screen.
        assertEquals(NAME + " 2 1 2 5 01:03:10", text(root, R.id.txtName) + " " + text(root, R.id.txtIncomingValue) + " "
                + text(root, R.id.txtOutgoingValue) + " " + text(root, R.id.txtMissedValue) + " "
                + text(root, R.id.txtTotalCallsValue) + " " + text(root, R.id.txtDurationValue));
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        ListView logs = (ListView) activity.findViewById(R.id.lstCallLog);
        // Tab indexes match the new screen's pages: tab 3 is missed and tab 1 is incoming. Both
        // tabs fill the same list view.
        tabs.setCurrentTab(3);
        assertEquals(Arrays.asList(row(a3, "00:00:00"), row(a4, "00:00:00")), rows(logs));
        tabs.setCurrentTab(1);
        assertEquals(Arrays.asList(row(a1, "00:02:05"), row(a5, "01:00:00")), rows(logs));

        ShadowActivity shadow = shadowOf(activity);
        // This test grants no permission, yet imgCall is expected to start the call directly.
        activity.findViewById(R.id.imgCall).performClick();
        assertCall(shadow);
        activity.findViewById(R.id.imgExport).performClick();
        click(R.id.txtExportCSV);
        // The older screen writes its own file names, callLog_csv_.csv and callLog_Excel_.xls, in
        // the same callLog folder.
        File csv = new File(Environment.getExternalStorageDirectory(), "callLog/callLog_csv_.csv");
        assertEquals(expectedExport(), csv(csv));
        assertChooser(shadow, "text/csv", csv);
        assertScanned(csv);
        activity.findViewById(R.id.imgExport).performClick();
        click(R.id.txtExportExcel);
        File xls = new File(Environment.getExternalStorageDirectory(), "callLog/callLog_Excel_.xls");
        assertEquals(expectedExport(), xls(xls));
        assertChooser(shadow, "application/vnd.ms-excel", xls);
        assertScanned(xls);
    }

    /** The last broadcast asks the media scanner for the file. */
    private static void assertScanned(File file) {
        // Only the last broadcast is checked, so the scan request must be the most recent one sent
        // after the export.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        assertEquals("file://" + file.getAbsolutePath(), sent.get(sent.size() - 1).getDataString());
    }
}
