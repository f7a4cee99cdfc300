/*
 * Robolectric test that seeds two contacts and three calls, grants the contacts and call-log read
 * permissions, starts MainActivity through setup(), and prints the rows of its call-log list
 * followed by the texts of each later tab. The data and grants come first so the activity finds
 * them when it starts. Each print waits until the view it reads is ready.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.provider.CallLog;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

import static com.galnolia.restoredeleted.callslog.callhistory.tracker.AppTestSupport.*;

/**
 * The README's start: the app launched as a user opens it, with a few calls and contacts on the
 * phone stand-in; prints the rows of the call-log tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        registerPhone();
        long now = System.currentTimeMillis();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // An 8×8 PNG serves as Alice's photo and Bob gets none, so both the photo and no-photo
        // cases appear.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        addContact("Alice Moreau", "+15550101", true, photo.toByteArray());
        addContact("Bob Lindqvist", "+15550102", false, null);
        // The three calls are an hour, two hours and ten minutes ago; 125 s is 2 min 5 s and 3725
        // s is 1 h 2 min 5 s.
        addCall("+15550101", now - 3600000, 125, CallLog.Calls.INCOMING_TYPE);
        addCall("+15550102", now - 7200000, 3725, CallLog.Calls.OUTGOING_TYPE);
        // This number belongs to neither contact.
        addCall("+15550199", now - 600000, 0, CallLog.Calls.MISSED_TYPE);
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lstCallLog);
        waitUntil(() -> list.getAdapter() != null);
        System.out.println("Call log:");
        for (String row : rows(list)) {
            System.out.println(row);
        }
        System.out.println("Contacts and statistics tabs:");
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            final Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
            waitUntil(() -> fragment.getView() != null);
            System.out.println(pager.getAdapter().getPageTitle(page) + ": " + texts(fragment.getView()));
        }
    }
}
