/*
 * Helpers the tests use to prepare and inspect the app under Robolectric. A content provider for
 * the call log and contacts authorities is registered and then filled with calls and contacts.
 * Permissions are granted on the shadow application. waitUntil drives the main looper until
 * asynchronous work shows its result. rows and texts turn list rows and views into comparable
 * strings by collecting visible TextView texts depth-first.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.PhoneProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the start and the tests: the phone stand-in, its data, the
 * permissions a user grants, and waiting for the app's background work.
 */
public class AppTestSupport {

    public static void registerPhone() {
        // Both authorities, separated by ';', map to PhoneProvider, so the CallLog.Calls and
        // ContactsContract URIs the app queries resolve to it. Call this before adding any data.
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log;com.android.contacts");
    }

    public static void addCall(String number, long date, int duration, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        // Duration is stored as text, the same form CallLogData keeps it in.
        values.put(CallLog.Calls.DURATION, String.valueOf(duration));
        values.put(CallLog.Calls.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public static void addContact(String name, String number, boolean starred, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(PhoneProvider.NUMBER, number);
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        if (photo != null) {
            values.put(PhoneProvider.PHOTO_BYTES, photo);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows ten seconds in total. Each round idles the main looper so callbacks posted from
        // background work can run, checks the condition, then sleeps 10 ms so that work can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** The texts of a list's rows as the screen shows them: one line a row, fields joined by " | ". */
    public static List<String> rows(ListView list) {
        // An exact 1080 by 1920 measure and layout gives the list a size before its adapter builds
        // rows against it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no convertView, so the result covers every adapter
            // item, not only the rows on screen.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The texts that a view shows, joined by " | ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only a TextView's own visibility is checked, so children of a hidden ViewGroup are still
        // collected. TextView subclasses such as Button also count.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
