/*
 * Robolectric tests cover the contacts tab (pager page 1), the statistics tab (page 2) and
 * CallNoteService's copying of new calls after phone broadcasts. openPage launches MainActivity
 * and waits for the call-log list to load. It then moves the pager and waits until the page is
 * resumed and no dialog is showing. Contact rows are read from a RecyclerView laid out on a tall
 * screen and compared with the "ContactArray" JSON cache and the provider's starred flag.
 * Statistics are read from text views and pie slices, and the service test reads the dates saved
 * in "CallLogPreference". The activity field is set by openPage and then used by reshow and by
 * later assertions.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.Statistics.Statistic;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ContactData;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.galnolia.restoredeleted.callslog.callhistory.tracker.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsStatisticsServiceTest {

    /**
     * Set by each openPage and read by reshow and by assertions that follow, so openPage must run
     * first.
     */
    private MainActivity activity;

    /** Launches the app and shows the given page, waiting until its progress dialogs are gone. */
    private Fragment openPage(int page) throws Exception {
        // Every call launches a new MainActivity; waiting for the call-log adapter makes sure the
        // first tab has finished loading before the pager moves.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView log = (ListView) activity.findViewById(R.id.lstCallLog);
        waitUntil(() -> log.getAdapter() != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Moves the pager first so the page is created and resumed; settle then waits on the
        // fragment the adapter returns for that page.
        pager.setCurrentItem(page);
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        settle(f);
        return f;
    }

    /** Waits until the page is resumed and no progress dialog (one a background load) shows. */
    private static void settle(final Fragment f) throws Exception {
        // ShadowDialog keeps every dialog shown so far, so the check is that none is still
        // showing, not that none was ever shown.
        waitUntil(() -> f.isResumed() && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Shows another page and then the given one again, which resumes it. */
    private void reshow(Fragment f, int page) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Page 0 goes to 1 and back, and any other page goes to 0 and back, so the current item
        // really changes twice.
        pager.setCurrentItem(page == 0 ? 1 : 0);
        pager.setCurrentItem(page);
        settle(f);
    }

    /** The contact list's bound rows, laid out on a tall screen. */
    private static List<View> rowViews(RecyclerView rv) {
        // Exact 1080 by 4000 pixel specs make the layout pass bind a holder for every row of the
        // short test lists; an unbound position would make findViewHolderForAdapterPosition return
        // null and the loop fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rows.add(rv.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static String row(View row) {
        // getCreatedFromResId gives the resource the star image was made from, and only the two
        // star drawables are accepted.
        int icon = shadowOf(((ImageView) row.findViewById(R.id.contact_fav)).getDrawable()).getCreatedFromResId();
        assertTrue(icon == R.drawable.favorite || icon == R.drawable.unfavorite);
        return texts(row) + (icon == R.drawable.favorite ? " *" : "");
    }

    /** Each row as "name | number", plus " *" when the star icon shows. */
    private static List<String> shown(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (View v : rowViews(rv)) {
            out.add(row(v));
        }
        return out;
    }

    private static List<String> cached() {
        // The contacts tab keeps its list as Gson JSON under ContactArray; it is decoded into the
        // same name | number * form as shown(), so the two can be compared.
        String json = prefs("CallReminder_SharedPreference").getString("ContactArray", null);
        List<ContactData> list = new Gson().fromJson(json, new TypeToken<ArrayList<ContactData>>() {
        }.getType());
        List<String> out = new ArrayList<>();
        for (ContactData c : list) {
            out.add(c.getName() + " | " + c.getNumber() + (c.isFav() ? " *" : ""));
        }
        return out;
    }

    private static List<String> starredInProvider() {
        List<String> out = new ArrayList<>();
        // Reads the provider's own starred flag, sorted by display name, so star clicks can be
        // checked beyond the screen and the cache.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.STARRED + " = ?",
                new String[]{"1"}, ContactsContract.Contacts.DISPLAY_NAME);
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void type(Fragment f, String text, final int rows) throws Exception {
        ((EditText) f.getView().findViewById(R.id.inputSearch)).setText(text);
        // The contact list's id differs from the call log's lstCallLog only in letter case; the
        // wait ends when the filtered count reaches rows.
        final RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.lstCallLOG);
        waitUntil(() -> rv.getAdapter().getItemCount() == rows);
    }

    @Test
    public void contactsListIndexSearchStarDialogAndRefresh() throws Exception {
        registerPhone();
        // Carl is created starred; Dan has no number and must not be listed.
        addContact("Carl Zeta", "+1003", true, null);
        addContact("Alice Moreau", "+1001", false, null);
        addContact("bob Ray", "+1002", false, null);
        addContact("Dan Nonumber", null, false, null);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
        // Each background read runs as soon as it is started: the first ends before onResume.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Fragment f = openPage(1);
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.lstCallLOG);
        List<String> first = shown(rv);
        // Names sort ignoring case, so lower-case bob falls between Alice and Carl, and the
        // contact without a number is left out.
        assertEquals(Arrays.asList("Alice Moreau | +1001", "bob Ray | +1002", "Carl Zeta | +1003 *"), first);
        // The loaded list is saved to the cache in the same order and with the same stars.
        assertEquals(first, cached());

        SectionIndexer index = (SectionIndexer) rv.getAdapter();
        // The adapter acts as a SectionIndexer: sections 1 and 2 give positions 1 and 2, and
        // section 3, past them, gives the last row, 2.
        assertEquals(1, index.getPositionForSection(1));
        assertEquals(2, index.getPositionForSection(2));
        assertEquals(2, index.getPositionForSection(3));

        // Search ignores case, so ZE matches only Carl Zeta.
        type(f, "ZE", 1);
        assertEquals(first.subList(2, 3), shown(rv));
        type(f, "", 3);
        assertEquals(first, shown(rv));
        // A pager may show the tab before it is attached.
        new Contact_Tab().setUserVisibleHint(true);

        View alice = rowViews(rv).get(0);
        // A star click updates the icon in place, the provider's starred flag and the cached
        // entry.
        alice.findViewById(R.id.ll_fav).performClick();
        assertEquals("Alice Moreau | +1001 *", row(alice));
        assertEquals(Arrays.asList("Alice Moreau", "Carl Zeta"), starredInProvider());
        assertEquals("Alice Moreau | +1001 *", cached().get(0));
        // The page resumes again before the second click, which must remove the star in all three
        // places.
        reshow(f, 1);
        alice = rowViews(rv).get(0);
        alice.findViewById(R.id.ll_fav).performClick();
        assertEquals("Alice Moreau | +1001", row(alice));
        assertEquals(Arrays.asList("Carl Zeta"), starredInProvider());
        assertEquals("Alice Moreau | +1001", cached().get(0));

        // Clicking the name area opens a dialog for that contact; its call button starts
        // ACTION_CALL with a tel: URI of the number, and CALL_PHONE was granted above.
        rowViews(rv).get(1).findViewById(R.id.ll_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("bob Ray", ((TextView) dialog.findViewById(R.id.fav_txtname_dialog)).getText().toString());
        assertEquals("+1002", ((TextView) dialog.findViewById(R.id.fav_txtnumber_dialog)).getText().toString());
        dialog.findViewById(R.id.txt_call_fav).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1002", call.getDataString());

        // bob is starred before a new contact is added, so the refresh must both pick up Eve and
        // keep bob's star.
        rowViews(rv).get(1).findViewById(R.id.ll_fav).performClick();
        addContact("Eve New", "+1005", false, null);
        // The toolbar's refresh item reloads the list, and settle waits out its progress dialog.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        settle(f);
        List<String> after = shown(rv);
        assertEquals(Arrays.asList("Alice Moreau | +1001", "bob Ray | +1002 *", "Carl Zeta | +1003 *",
                "Eve New | +1005"), after);
        assertEquals(after, cached());
    }

    @Test
    public void starOnSearchResultLandsOnThatContactOnly() throws Exception {
        registerPhone();
        addContact("Alice Moreau", "+3001", false, null);
        // Two contacts share the name bob Ray with different numbers, so a star must follow the
        // number, not the name.
        addContact("bob Ray", "+3002", false, null);
        addContact("bob Ray", "+3003", false, null);
        addContact("Carl Zeta", "+3004", false, null);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        // No executor override here, so loads run in the background and openPage and reshow wait
        // for them.
        Fragment f = openPage(1);
        reshow(f, 1);
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.lstCallLOG);
        // Searching bob leaves both bob rows; starring the second filtered row must mark +3003
        // only.
        type(f, "bob", 2);
        View second = rowViews(rv).get(1);
        second.findViewById(R.id.ll_fav).performClick();
        assertEquals("bob Ray | +3003 *", row(second));
        List<String> starred = Arrays.asList("Alice Moreau | +3001", "bob Ray | +3002", "bob Ray | +3003 *",
                "Carl Zeta | +3004");
        // The cache keeps its full, unfiltered order with only +3003 starred, so the filtered
        // position was mapped back to the right contact.
        assertEquals(starred, cached());
        type(f, "", 4);
        assertEquals(starred, shown(rv));
    }

    @Test
    public void statisticsCountsTalkTimeAndPie() throws Exception {
        registerPhone();
        long now = System.currentTimeMillis();
        // Calls are placed seconds before now; the incoming durations 125 and 3600 add up to 3725
        // s, shown as 01h 02m 05s.
        addCall("+2001", now - 50000, 125, CallLog.Calls.INCOMING_TYPE);
        addCall("+2002", now - 40000, 3600, CallLog.Calls.INCOMING_TYPE);
        addCall("+2003", now - 30000, 59, CallLog.Calls.OUTGOING_TYPE);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        Fragment f = openPage(2);
        final View v = f.getView();
        // The statistics fill in after a background read, so the total is polled first.
        waitUntil(() -> "3".equals(text(v, R.id.txttotal_statiastic)));
        assertEquals(Arrays.asList("2", "1", "01h 02m 05s", "00h 00m 59s"), Arrays.asList(
                text(v, R.id.txtincoming_statiastic), text(v, R.id.txtoutgoing_statiastic),
                text(v, R.id.txttotalhour_incoming), text(v, R.id.txttotalhour_outgoing)));
        // Incoming and outgoing take the first two colours, with their counts as slice values.
        assertEquals("[Incoming=2.0@0, Outgoing=1.0@1]", slices((PieChart) v.findViewById(R.id.chartnew)));

        // A missed call is added and the page resumed, which must give a total of 4 and a third
        // slice in the third colour.
        addCall("+2004", now - 1000, 0, CallLog.Calls.MISSED_TYPE);
        reshow(f, 2);
        assertEquals(Arrays.asList("2", "1", "1", "4", "01h 02m 05s"), Arrays.asList(
                text(v, R.id.txtincoming_statiastic), text(v, R.id.txtoutgoing_statiastic),
                text(v, R.id.txtMissed_statiastic), text(v, R.id.txttotal_statiastic),
                text(v, R.id.txttotalhour_incoming)));
        assertEquals("[Incoming=2.0@0, Outgoing=1.0@1, Missed=1.0@2]", slices((PieChart) v.findViewById(R.id.chartnew)));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The chart's slices as "label=value@colour index into Statistic.MY_COLORS". */
    private static String slices(PieChart chart) {
        // Pairs each x label with its y value and looks up the slice colour among the first three
        // of MY_COLORS; a colour not among them gives -1.
        PieDataSet set = chart.getData().getDataSet();
        List<Integer> colors = Arrays.asList(Statistic.MY_COLORS[0], Statistic.MY_COLORS[1], Statistic.MY_COLORS[2]);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            out.add(chart.getData().getXVals().get(i) + "=" + set.getYVals().get(i).getVal() + "@"
                    + colors.indexOf(set.getColor(i)));
        }
        return out.toString();
    }

    /**
     * Delivers the broadcasts before any background copy starts, then waits until the service's
     * copies and their saves are done.
     */
    private static void deliver(Intent... intents) throws Exception {
        // delivered keeps the serial executor blocked while broadcasts are sent; copied shows that
        // everything queued behind it has run.
        final CountDownLatch delivered = new CountDownLatch(1), copied = new CountDownLatch(1);
        // This blocking task goes first on AsyncTask's serial executor, so any task the broadcasts
        // start waits behind it until every intent is delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                delivered.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        for (Intent intent : intents) {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        // Runs the main looper so each receiver gets its intent and queues its work.
        shadowOf(Looper.getMainLooper()).idle();
        delivered.countDown();
        // The serial executor runs tasks one at a time in order, so this marker counts down only
        // after every copy queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(copied::countDown);
        waitUntil(() -> copied.getCount() == 0);
        // Runs whatever the finished copies posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent phoneState(String state) {
        // A phone-state broadcast with the given state and a fixed caller number.
        return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4008");
    }

    @Test
    public void serviceAddsNewCallsInFrontOfTheSavedLog() throws Exception {
        registerPhone();
        for (long d = 1000L; d <= 7000L; d += 1000L) {
            // Seven incoming calls at 1000 to 7000 ms, from +4001 to +4007.
            addCall("+400" + d / 1000, d, 10, CallLog.Calls.INCOMING_TYPE);
        }
        // Creates the service and delivers one start command with start id 1.
        Robolectric.buildService(CallNoteService.class).create().startCommand(0, 1);
        SharedPreferences p = prefs("CallLogPreference");
        deliver(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        // Before any permission is granted, the ringing broadcast saves nothing.
        assertEquals(null, p.getString("LastCallLogDate", null));

        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        // Opening the call-log tab does the first full load and saves all seven dates, newest
        // first.
        openPage(0);
        assertEquals("[7000, 6000, 5000, 4000, 3000, 2000, 1000]", dates(p));
        deliver(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        addCall("+4008", 8000L, 80, CallLog.Calls.INCOMING_TYPE);
        // The idle broadcast after the call reaches the log copies it in front of the saved list
        // and moves LastCallLogDate to 8000.
        deliver(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals("8000", p.getString("LastCallLogDate", null));
        assertEquals("[8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000]", dates(p));

        addCall("+4009", 9000L, 90, CallLog.Calls.OUTGOING_TYPE);
        // An outgoing-call broadcast also starts a copy, which puts 9000 in front.
        deliver(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "+4009"));
        assertEquals("[9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000]", dates(p));
        // A fresh launch shows the nine saved rows, newest +4009 first and +4001 last.
        openPage(0);
        List<String> rows = rows((ListView) activity.findViewById(R.id.lstCallLog));
        assertEquals(9, rows.size());
        assertTrue(rows.get(0).startsWith("+4009 | +4009") && rows.get(8).startsWith("+4001 | +4001"));

        // Two broadcasts at once: the second copy starts from what the first saved.
        addCall("+4010", 10000L, 100, CallLog.Calls.INCOMING_TYPE);
        deliver(phoneState(TelephonyManager.EXTRA_STATE_IDLE), phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        // The list must hold one 10000 entry, not two.
        assertEquals("[10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000]", dates(p));
    }

    private static String dates(SharedPreferences p) {
        // Decodes logDetailsArray and lists each entry's date in saved order.
        List<CallLogData> list = new Gson().fromJson(p.getString("logDetailsArray", null),
                new TypeToken<ArrayList<CallLogData>>() {
                }.getType());
        List<Long> out = new ArrayList<>();
        for (CallLogData c : list) {
            out.add(c.getDate());
        }
        return out.toString();
    }
}
