package com.galnolia.restoredeleted.callslog.callhistory.tracker.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Flags and helpers shared across the app: contact photo look-ups by number and screen-view
 * analytics.
 */
public class ConstantData {

    /** When set, Fragment_Call_logs reloads the saved list on resume. */
    public static boolean deleteFlag = false;
    public static int detailcounter = 0;
    public static String Google_Analytic_ID = "UA-00000000-0";

    private static Tracker tracker;

    /**
     * Returns the photo URI of the contact that has this number, or null when there is no such
     * contact, it has no photo or the look-up fails.
     */
    public static String getContactURIFromNumber(Context context, String number) {
        Cursor cursor = null;
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(lookupUri,
                    new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            }
        } catch (Exception e) {
            Log.e("getContactURIFromNumber", "" + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the photo bytes of the contact that has this number, or null when there is no
     * photo or it cannot be read. Callers decode the bytes with BitmapFactory.
     */
    public static byte[] getContactPhotoFromNumber(Context context, String number) {
        String photoUri = getContactURIFromNumber(context, number);
        if (photoUri == null)
            return null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(photoUri));
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (Exception e) {
            Log.e("getContactPhotoFromNumber", "" + e.toString());
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates the tracker for this tracking id; later AnalyticsView calls report through it.
     */
    public static void initialiseAnalytics(String id, Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(id);
    }

    /**
     * Sends one screen view with this screen name. Does nothing before initialiseAnalytics.
     */
    public static void AnalyticsView(String screen) {
        if (tracker == null)
            return;
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
