/*
 * Shows the device's contacts that have a phone number in a searchable, letter-indexed list, where
 * each row can be starred or opened into a call/SMS dialog. A background AsyncTask reads contacts
 * from the contacts provider, sorts them by lowercase name and caches them as Gson JSON under
 * "ContactArray" in SharedPreferences. onCreateView and onResume load that cache first and query
 * the provider only when it yields no contacts, or when refresh is chosen. The static
 * mContactDatas list is what the adapter shows and what row positions, selectFav/unselectFav and
 * the permission callbacks index, while contactDatas holds the full list written back to the
 * cache. Runtime permission requests carry the request codes held in fields, and
 * onRequestPermissionsResult resumes the pending action, using positionContact for call and SMS.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ContactData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.DrawableManager;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.indexablelistview.DividerItemDecoration;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.indexablelistview.util.StringMatcher;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.indexablelistview.widget.IndexableRecylerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SearchView.OnQueryTextListener, whose onQueryTextChange swaps the adapter's list for
 * name matches from contactDatas; typing in the search TextView goes through the adapter's Filter
 * instead.
 */
public class Contact_Tab extends Fragment implements
        SearchView.OnQueryTextListener {
    /**
     * The list the adapter displays. The adapter constructor, setContactsData and publishResults
     * each replace it, so after a search it holds only the matches, and row positions index into
     * it rather than into contactDatas. Being static, it is shared by every instance of this
     * fragment.
     */
    public static ArrayList<ContactData> mContactDatas;
    private DrawableManager drawableManager;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The full contact list, taken from the JSON cache or from readContacts and sorted in
     * onPostExecute. It is the list that selectFav and unselectFav serialize back to the cache.
     */
    private ArrayList<ContactData> contactDatas;
    private SharedPreferences preferences;
    private Gson gson;
    private IndexableRecylerView rvContacts;
    private ContactsAdapter contactsAdapter;
    private TextView search;
    /**
     * Row position saved just before a CALL_PHONE or SEND_SMS request, and read again in
     * onRequestPermissionsResult to pick the number from mContactDatas.
     */
    private int positionContact;
    /**
     * Static list of starred numbers. It is only ever appended to, by getFavoriteContacts.
     */
    public static ArrayList<String> favoriteNumbers = new ArrayList<String>();

    private ActionBar actionBar;
    private String deviceId_md5;

    /**
     * The four request codes (123, 121, 122, 2017) are distinct, so the switch in
     * onRequestPermissionsResult can tell which pending action a result belongs to.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACT = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_CALL = 121;
    private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 122;
    private final int REQUEST_CODE_ASK_PERMISSIONS_FAV = 2017;
    private boolean isSelected = false;

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset: two hex
     * digits per digest byte, 32 characters in all. Any exception, including one from a null
     * argument, is logged, and the method then returns an empty string.
     */
    public static final String md5(final String s) {
        String MD5 = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF drops the sign. A byte of -1 becomes 255 and is written "ff",
                // rather than the negative int whose hex form is "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // toHexString drops leading zeros, so a byte of 10 gives "a". It is padded to "0a"
                // to keep every byte at exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            MD5 = hexString.toString();

        } catch (Exception e) {
            Log.e("md5 Exception: ", e.toString());
        }
        return MD5;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getActionBar casts the host to AppCompatActivity, so this fragment must live in one. The
        // title is set once, at creation.
        actionBar = getActionBar();
        actionBar.setTitle(R.string.All_contacts);
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the list, fills it from the cache or starts a background read, attaches the
        // adapter, and then hooks up the search box.
        View v = inflater.inflate(R.layout.contact_tab, container, false);

        try {
            search = v.findViewById(R.id.inputSearch);
            drawableManager = new DrawableManager();
            contactDatas = new ArrayList<>();
            rvContacts = v.findViewById(R.id.lstCallLOG);
            // Tells RecyclerView that changes to its items never change its own size, so item
            // updates do not force a layout of the parent.
            rvContacts.setHasFixedSize(true);
            rvContacts.addItemDecoration(new DividerItemDecoration(getActivity(),
                    LinearLayoutManager.VERTICAL));
            mLayoutManager = new LinearLayoutManager(getActivity());
            rvContacts.setLayoutManager(mLayoutManager);

            gson = new Gson();
            // The same preference file and key are read again in onResume and written by
            // selectFav, unselectFav and onPostExecute.
            preferences = getActivity().getSharedPreferences(
                    "CallReminder_SharedPreference", Context.MODE_PRIVATE);
            // The TypeToken keeps the generic type ArrayList<ContactData>, which Gson needs in
            // order to build ContactData elements rather than generic maps.
            Type testType = new TypeToken<ArrayList<ContactData>>() {
            }.getType();
            String out = preferences.getString("ContactArray", null);
            // A missing or empty string keeps the empty list created above.
            if (out != null && out.length() > 0) {
                contactDatas = gson.fromJson(out, testType);
            }
            try {
                if (contactDatas == null || contactDatas.size() == 0) {
                    // The task runs asynchronously, so the adapter below is first built over the
                    // still-empty list. onPostExecute later replaces it with a new adapter over
                    // the contacts that were read.
                    new readContactsAsyncClass().execute();
                    Log.e("Contact Data Size", "" + contactDatas.size());
                } else {
                    Log.e("Contact Data Size", "" + contactDatas.size());
                }
            } catch (Exception ex) {
                Log.e("there is no Conatact", "" + ex.toString());
            }
            // The adapter constructor puts a new list holding the same ContactData entries into
            // mContactDatas.
            contactsAdapter = new ContactsAdapter(contactDatas);
            rvContacts.setAdapter(contactsAdapter);
            rvContacts.setFastScrollEnabled(true);

        } catch (Exception e) {
            // Any failure during setup shows a toast, but the inflated view is still returned,
            // possibly without an adapter.
            Toast.makeText(getActivity(), "Something Wrong", Toast.LENGTH_LONG).show();
        }
        try {
            // An analytics failure is only logged and does not affect the list.
            ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID, getActivity());
            String str_name = this.getClass().getSimpleName();
            Log.e("str_name", str_name);
            ConstantData.AnalyticsView("contactTab  view");
        } catch (Exception ex) {
            Log.e("AnalyticsView", ex.toString());
        }


        try {
            // Each change of the text runs the adapter's Filter over originalData, the list the
            // adapter was built with. Filtering runs off the UI thread, and publishResults swaps
            // mContactDatas on the UI thread afterwards.
            search.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                          int arg3) {
                    contactsAdapter.getFilter().filter(cs);
                }

                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

                }

                public void afterTextChanged(Editable arg0) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("there nocharacter match", "" + e.toString());
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a ViewPager, a tab becoming visible does not trigger onResume, so it is called here
        // to reload the cache and refresh the list on each switch to this tab. A tab made visible
        // before it is resumed gets its own onResume later.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }

    }

    @Override
    public boolean onQueryTextChange(String query) {
        try {
            if (contactDatas != null) {
                final List<ContactData> filteredContactList = new ArrayList<ContactData>();
                for (ContactData contactData : contactDatas) {

                    query = query.toLowerCase();
                    String text = contactData.getName().toLowerCase();
                    Log.e("NAME", "" + text);
                    if (text.contains(query)) {

                        filteredContactList.add(contactData);
                    }
                }
                // setContactsData replaces mContactDatas with a new list of the matches and does
                // not notify the adapter itself, which is why the notify call follows.
                contactsAdapter.setContactsData(filteredContactList);
                contactsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            Log.e("Nodata avalible", "" + ex.toString());
        }
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            consumed = true;
        } else if (item.getItemId() == R.id.action_refresh) {
            consumed = true;
            try {
                // An exception while starting the task is swallowed, so a refresh that fails to
                // start leaves the current list as it was.
                new readContactsAsyncClass().execute();
            } catch (Exception ex) {

            }

        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Stars the contact at a position in the shown list. It sets STARRED=1 in the provider, marks
     * the matching entries in contactDatas and the shown entry, rewrites the JSON cache from
     * contactDatas and swaps the star icon.
     */
    public void selectFav(int position, ImageView imgfav) {
        ContentValues values = new ContentValues();
        String[] fv = new String[]{mContactDatas.get(position).getName()};
        values.put(ContactsContract.Contacts.STARRED, 1);

        // The update matches on DISPLAY_NAME, so every contact that shares the shown name is
        // starred together. Writing to the contacts provider needs the contacts write permission.
        getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.DISPLAY_NAME + "= ?", fv);
        setFavInContactDatas(position, true);
        // setFavInContactDatas matches by name and number. This line sets the flag on the shown
        // entry itself, which is the one onBindViewHolder and the star click handler read.
        mContactDatas.get(position).setFav(true);

        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(contactDatas);
        edit.putString("ContactArray", json);
        // commit writes synchronously, so the reload of the cache in the next onResume already
        // sees the new star.
        edit.commit();
        imgfav.setImageResource(R.drawable.favorite);

    }

    /**
     * position indexes the shown list, which holds only the matches after a search, so the same
     * contact is found in contactDatas by name and number.
     */
    private void setFavInContactDatas(int position, boolean fav) {
        ContactData shown = mContactDatas.get(position);
        for (ContactData contactData : contactDatas) {
            // Every entry with the same name and number is updated, so duplicates in contactDatas
            // all change together.
            if (shown.getName().equals(contactData.getName()) && shown.getNumber().equals(contactData.getNumber())) {
                contactData.setFav(fav);
            }
        }
    }

    /**
     * Same steps as selectFav, with STARRED set to 0 and the unfavorite icon.
     */
    public void unselectFav(int position, ImageView imgfav) {

        ContentValues values = new ContentValues();
        String[] fv = new String[]{mContactDatas.get(position).getName()};
        values.put(ContactsContract.Contacts.STARRED, 0);

        getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.DISPLAY_NAME + "= ?", fv);
        setFavInContactDatas(position, false);
        mContactDatas.get(position).setFav(false);

        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(contactDatas);
        edit.putString("ContactArray", json);
        edit.commit();


        imgfav.setImageResource(R.drawable.unfavorite);

    }


    @Override
    public void onResume() {

        // Reloads the cache on every resume, so stars saved by selectFav or unselectFav and
        // contacts from a finished read appear in contactDatas. A parse failure is logged and
        // leaves contactDatas unchanged.
        try {
            gson = new Gson();
            preferences = getActivity().getSharedPreferences(
                    "CallReminder_SharedPreference", Context.MODE_PRIVATE);
            Type testType = new TypeToken<ArrayList<ContactData>>() {
            }.getType();
            String out = preferences.getString("ContactArray", null);
            if (out != null && out.length() > 0) {
                contactDatas = gson.fromJson(out, testType);


            }
        } catch (Exception ex) {
            Log.e("AnalyticsView", ex.toString());
        }


        // From API 23, READ_CONTACTS is a runtime permission. If it is missing, loading is left to
        // the REQUEST_CODE_ASK_PERMISSIONS_CONTACT branch of onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactsPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_CODE_ASK_PERMISSIONS_CONTACT);
            } else {
                try {
                    // The provider is queried only when the cache gave no contacts. Otherwise the
                    // adapter is refreshed in place.
                    if (contactDatas == null || contactDatas.size() == 0) {
                        new readContactsAsyncClass().execute();
                        Log.e("Contact Data Size", "" + contactDatas.size());
                    } else {
                        Log.e("Contact Data Size", "" + contactDatas.size());
                        if (contactsAdapter != null) {
                            // These calls redraw whatever mContactDatas currently holds. They do
                            // not hand the reloaded contactDatas to the adapter.
                            contactsAdapter.notifyDataSetChanged();
                            contactsAdapter.notifyItemRangeChanged(0, contactsAdapter.getItemCount());
                            rvContacts.getAdapter().notifyDataSetChanged();
                        }
                    }
                } catch (Exception ex) {

                    Log.e("there is no Conatact", "" + ex.toString());
                }
                // Refreshes favoriteNumbers with the starred numbers. It only runs when
                // READ_CONTACTS is held or the API level is below 23.
                getFavoriteContacts();

            }
        } else {

            // Below API 23, READ_CONTACTS is granted at install time, so the same load and
            // favorite refresh run without a request.
            try {
                if (contactDatas == null || contactDatas.size() == 0) {
                    new readContactsAsyncClass().execute();
                    Log.e("Contact Data Size", "" + contactDatas.size());
                } else {
                    Log.e("Contact Data Size", "" + contactDatas.size());
                    if (contactsAdapter != null) {
                        contactsAdapter.notifyDataSetChanged();
                        contactsAdapter.notifyItemRangeChanged(0, contactsAdapter.getItemCount());
                        rvContacts.getAdapter().notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {

                Log.e("there is no Conatact", "" + ex.toString());
            }
            getFavoriteContacts();
        }
        super.onResume();

    }


    /**
     * Queries phone rows with STARRED set to 1 and appends each number to favoriteNumbers. It
     * returns a map from display name to an ACTION_VIEW intent URI string for that phone row, and
     * every call in this class discards that map.
     */
    Map getFavoriteContacts() {

        Map contactMap = new HashMap();

        Uri queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]
                {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.STARRED

                };

        // Reads phone rows rather than contacts, so a starred contact with two numbers yields two
        // rows and both numbers reach favoriteNumbers.
        String selection = ContactsContract.Contacts.STARRED + "='1'";

        Cursor cursor = getActivity().getContentResolver().query(queryUri, projection, selection, null, null);

        while (cursor.moveToNext()) {
            String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The phone row's _ID is appended as the last path segment of the Phone content URI,
            // so the URI points at this single phone row.
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(contactID));
            intent.setData(uri);
            // toUri(0) turns the intent into a string that Intent.parseUri can rebuild.
            String intentUriString = intent.toUri(0);
            String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String Number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // favoriteNumbers is static and is only appended to here, so each call adds the
            // starred numbers again.
            favoriteNumbers.add(Number);

            // The map is keyed by display name, so a contact with two starred numbers keeps only
            // the URI of the last row read.
            contactMap.put(title, intentUriString);
        }
        cursor.close();
        return contactMap;
    }

    /**
     * Reads all contacts that have a phone number into contactDatas.
     */
    public void readContacts() {
        ContentResolver cr;
        Cursor cur;
        try {
            // contactDatas is replaced with a new empty list before the query. If the query
            // throws, the method returns with that empty list rather than the old contacts.
            contactDatas = new ArrayList<>();
            cr = getActivity().getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No Contact Are saved", Toast.LENGTH_LONG).show();
            Log.e("No Contact Are saved", "" + e.toString());
            return;
        }
        try {
            // Runs one query over the contacts table, then one Phone query for each contact that
            // has a number.
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur
                            .getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String image_uri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    // HAS_PHONE_NUMBER is read as a string and parsed. Contacts with 0 are skipped
                    // without a Phone query.
                    if (Integer
                            .parseInt(cur.getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        ContactData contactData = new ContactData();
                        System.out.println("name : " + name + ", ID : " + id);
                        contactData.setName(name);
                        // get the phone number
                        Cursor pCur = cr
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                + " = ?", new String[]{id},
                                        null);
                        // A ContactData holds one number and one star flag, so each phone row
                        // overwrites the one before. For a contact with numbers A then B, the
                        // entry ends up with B and B's STARRED value.
                        while (pCur.moveToNext()) {
                            String phone = pCur
                                    .getString(pCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            contactData.setNumber(phone);
                            // The phone row's own STARRED, read in this pass, so the star
                            // follows the provider on every load and refresh.
                            if (pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1) {
                                contactData.setFav(true);
                            } else {
                                contactData.setFav(false);
                            }
                            System.out.println("phone" + phone);
                        }
                        pCur.close();
                        if (image_uri != null) {
                            System.out.println(Uri.parse(image_uri));
                            Log.e("imguri", "" + image_uri);
                            try {
                                contactData.setImage(image_uri);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // A contact whose Phone query returned no rows has no number set, and it
                        // is left out when getNumber() is null or empty.
                        if (!TextUtils.isEmpty(contactData.getNumber()))
                            contactDatas.add(contactData);
                    }
                }
            }
            // An exception while walking the rows ends the read silently, and contactDatas keeps
            // the contacts added so far.
            cur.close();
        } catch (Exception e) {

        }
    }

    /**
     * Resumes the action whose request code matches, and only when the first result is granted. A
     * denial, or an empty result array from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The number comes from the row saved in positionContact when the request was
                    // made.
                    callIntent.setData(Uri.parse("tel:" + mContactDatas.get(positionContact).getNumber()));
                    startActivity(callIntent);
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_SMS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // The vnd.android-dir/mms-sms type with an "address" extra opens a messaging
                    // compose screen with the number filled in. Nothing is sent from here.
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", mContactDatas.get(positionContact).getNumber());
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_CONTACT:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    try {

                        // Same load-or-refresh step as in onResume, run once READ_CONTACTS has
                        // just been granted.
                        if (contactDatas == null || contactDatas.size() == 0) {
                            new readContactsAsyncClass().execute();
                            Log.e("Contact Data Size", "" + contactDatas.size());
                        } else {
                            Log.e("Contact Data Size", "" + contactDatas.size());
                            if (contactsAdapter != null) {
                                contactsAdapter.notifyDataSetChanged();
                                contactsAdapter.notifyItemRangeChanged(0, contactsAdapter.getItemCount());
                                rvContacts.getAdapter().notifyDataSetChanged();
                            }
                        }


                    } catch (Exception ex) {

                        Log.e("there is no Conatact", "" + ex.toString());
                    }
                    getFavoriteContacts();
                }
                break;

            // A grant for the favorites request only refreshes favoriteNumbers.
            case REQUEST_CODE_ASK_PERMISSIONS_FAV:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    getFavoriteContacts();
                }
                break;

        }
    }

    /**
     * Rereads the provider off the UI thread behind a progress dialog, then sorts, caches and
     * shows the result on the UI thread.
     */
    private class readContactsAsyncClass extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            try {
                // Any failure to show the dialog is ignored.
                progressDialog = ProgressDialog.show(getActivity(), "",
                        "Please wait...", false);
            } catch (Exception ignored) {

            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // readContacts replaces contactDatas from this background thread, and the result
                // is read in onPostExecute.
                readContacts();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (contactDatas != null) {
                // Sorting by lowercase name puts "bob" before "Carl", although a plain compareTo
                // would put "Carl" first because 'C' (67) is below 'b' (98).
                Collections.sort(contactDatas, new Comparator<ContactData>() {
                    @Override
                    public int compare(ContactData lhs, ContactData rhs) {
                        return lhs.getName().toLowerCase().compareTo(
                                rhs.getName().toLowerCase());
                    }
                });
            }

            try {
                // The sorted list is cached, so later onCreateView and onResume calls skip the
                // provider. A failure here is logged and the list is still shown.
                SharedPreferences.Editor edit = preferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(contactDatas);
                edit.putString("ContactArray", json);
                edit.commit();
            } catch (Exception exx) {
                Log.e("contactTab issue", "");
            }
            // A new adapter replaces the old one. This resets originalData and mContactDatas to
            // the full sorted list and drops any active search filter, even if search text remains
            // in the box.
            contactsAdapter = new ContactsAdapter(contactDatas);
            rvContacts.setAdapter(contactsAdapter);
            super.onPostExecute(result);
        }
    }

    /**
     * Binds rows from mContactDatas, filters by name through ItemFilter and supplies A–Z sections
     * for the index.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder>
            implements Filterable, SectionIndexer {
        private ItemFilter mFilter = new ItemFilter();
        /**
         * One section per letter. In getPositionForSection, section 0 is compared against the
         * digits 0 to 9 instead of 'A'.
         */
        private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        /**
         * The full list the adapter was built with. ItemFilter always filters from it, so a search
         * can both narrow and widen the rows.
         */
        private List<ContactData> originalData = null;
        private List<ContactData> filteredData = null;
        private TextView textView;


        public ContactsAdapter(List<ContactData> contactDatas) {

            // The fragment's static mContactDatas is replaced with a new list of the same entries,
            // so row positions refer to this adapter's list.
            mContactDatas = new ArrayList<>(contactDatas);
            this.filteredData = new ArrayList<>();
            this.originalData = new ArrayList<>();
            filteredData.addAll(mContactDatas);
            originalData.addAll(mContactDatas);
        }

        @Override
        public int getPositionForSection(int section) {
            // If there is no item for current section, previous section will be selected
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < mContactDatas.size(); j++) {
                    if (i == 0) {
                        // For numeric section
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(
                                    String.valueOf(mContactDatas.get(j).getName().charAt(0)),
                                    String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(
                                String.valueOf(mContactDatas.get(j).getName().charAt(0)),
                                String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            // Builds 26 one-letter strings, "A" through "Z", one per character of mSections.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_contact, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                holder.txtName.setText(mContactDatas.get(position).getName());
                holder.txtNumber.setText(mContactDatas.get(position).getNumber());
                Log.e("Image URL: ", "" + mContactDatas.get(position).getImage());
                if (mContactDatas.get(position).getImage() != null)
                    drawableManager.fetchDrawablefromURI(
                            getActivity(),
                            mContactDatas.get(position).getImage(),
                            holder.imgUser, true);
                else
                    holder.imgUser
                            .setImageResource(R.drawable.contacts_placeholders);

                // The star icon is set on every bind because a recycled holder still shows the
                // previous row's icon.
                if (mContactDatas.get(position).isFav()) {
                    holder.imgfav.setImageResource(R.drawable.favorite);
                } else {
                    holder.imgfav.setImageResource(R.drawable.unfavorite);
                }
            } catch (Exception e) {
                // A failure while binding is logged, and the row keeps whatever the recycled
                // holder showed.
                Log.e("Exception : ", "" + e.toString());

            }

        }

        @Override
        public int getItemCount() {
            return mContactDatas.size();
        }

        /**
         * Copies the given list into a new mContactDatas but leaves originalData alone, so a later
         * ItemFilter run still searches the full list. The caller must notify the adapter.
         */
        public void setContactsData(List<ContactData> contactsData) {
            mContactDatas = new ArrayList<>(contactsData);
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Matches on a case-insensitive substring of the name, e.g. "jo" keeps "John" and
         * "Marjorie".
         */
        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString().toLowerCase();
                ContactData filterables;
                FilterResults results = new FilterResults();
                final List<ContactData> list = originalData;
                int count = list.size();
                final ArrayList<ContactData> nlist = new ArrayList<>(count);
                String filterableString;

                for (int i = 0; i < count; i++) {
                    filterables = list.get(i);
                    filterableString = filterables.getName();
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                // The matches are originalData's own entries, so a star set on one of them is
                // still shown when the search is cleared. publishResults makes them the shared
                // list, so the adapter and selectFav/unselectFav index the filtered rows.
                results.values = nlist;
                results.count = nlist.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread. The cast holds because performFiltering always stores an
                // ArrayList in values.
                mContactDatas = (ArrayList<ContactData>) results.values;
                notifyDataSetChanged();
            }
        }


        // inner class

        public class ViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {
            public TextView txtName;
            public TextView txtNumber;
            public ImageView imgUser, imgfav;
            public LinearLayout ll_name, ll_fav;


            /**
             * Finds the row's views, toggles the star on a tap in the favorite area and opens the
             * contact dialog on a tap in the name area.
             */
            public ViewHolder(View view) {
                super(view);

                txtName = view.findViewById(R.id.txtName);
                txtNumber = view.findViewById(R.id.txtNumber);
                imgUser = view.findViewById(R.id.imgUser);
                imgfav = view.findViewById(R.id.contact_fav);
                ll_name = view.findViewById(R.id.ll_name);
                ll_fav = view.findViewById(R.id.ll_fav);

                ll_fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is read when the tap happens, so it matches the row's
                        // current place in mContactDatas rather than the place it was bound at.
                        int position = getPosition();
                        // The stored flag, not the icon, decides whether the tap stars or unstars.
                        boolean valueFav = mContactDatas.get(position).isFav();

                        if (valueFav) {
                            unselectFav(position, imgfav);
                        } else {
                            selectFav(position, imgfav);
                        }
                    }
                });


                ll_name.setOnClickListener(this);


            }

            @Override
            public void onClick(View v) {
                // Builds a dialog for the tapped row with name, number and photo, plus call, SMS
                // and cancel actions.
                final int position = getPosition();

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fav_dialoge);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;

                // The window is set to the screen width in pixels so the dialog spans the display,
                // while its height wraps the content.
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtname = dialog.findViewById(R.id.fav_txtname_dialog);

                TextView txtnumber = dialog.findViewById(R.id.fav_txtnumber_dialog);
                TextView txtcall = dialog.findViewById(R.id.txt_call_fav);
                TextView txtsms = dialog.findViewById(R.id.txt_sms_fav);
                TextView txtremove = dialog.findViewById(R.id.txt_remove_fav);
                TextView txtcancel = dialog.findViewById(R.id.txt_cancel_fav);
                ImageView fav_contact = dialog.findViewById(R.id.fav_contact);

                txtname.setText("" + mContactDatas.get(position).getName());
                if (mContactDatas.size() > 0) {
                    String pic = mContactDatas.get(position).getImage();
                    DrawableManager drawableManager = new DrawableManager();
                    if (pic != null) {
                        // An empty image string is handled like null and shows the placeholder.
                        if (pic.equalsIgnoreCase("")) {
                            fav_contact.setImageResource(R.drawable.contacts_placeholders);
                        } else {
                            drawableManager.fetchDrawablefromURI(
                                    getActivity(),
                                    pic,
                                    fav_contact, true);

                        }
                    } else {
                        fav_contact.setImageResource(R.drawable.contacts_placeholders);
                    }
                }


                txtcall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasCallPhonePermission = getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE);
                            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                                dialog.cancel();
                                // The position is saved before the request so
                                // onRequestPermissionsResult can place the call once CALL_PHONE is
                                // granted.
                                positionContact = position;
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                        REQUEST_CODE_ASK_PERMISSIONS_CALL);
                            } else {
                                dialog.cancel();
                                // ACTION_CALL starts the call straight away without a confirmation
                                // screen, which is why CALL_PHONE is needed.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + mContactDatas.get(position).getNumber()));
                                startActivity(callIntent);

                            }
                        } else {
                            dialog.cancel();
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + mContactDatas.get(position).getNumber()));
                            startActivity(callIntent);
                        }
                    }
                });

                txtcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                txtsms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes first, whichever SMS branch then runs.
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasSendSmsPermission = getActivity().checkSelfPermission(Manifest.permission.SEND_SMS);
                            if (hasSendSmsPermission != PackageManager.PERMISSION_GRANTED) {
                                // The position is saved so that onRequestPermissionsResult can
                                // open the compose screen once SEND_SMS is granted.
                                positionContact = position;
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                                        REQUEST_CODE_ASK_PERMISSIONS_SMS);
                            } else {

                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                smsIntent.putExtra("address", mContactDatas.get(position).getNumber());
                                smsIntent.putExtra("sms_body", "");
                                startActivity(smsIntent);

                            }
                        } else {
                            try {
                                // Below API 23, KitKat and later use an smsto: URI with
                                // ACTION_SENDTO. The number is encoded so that characters such as
                                // '+' and '#' survive in the URI, while older versions use the
                                // mms-sms type.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                    Intent sendIntent = new Intent(
                                            Intent.ACTION_SENDTO);
                                    sendIntent.setData(Uri.parse("smsto:"
                                            + Uri.encode(mContactDatas
                                            .get(position).getNumber())));
                                    startActivity(sendIntent);
                                } else {
                                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                    smsIntent.setType("vnd.android-dir/mms-sms");
                                    smsIntent.putExtra("address",
                                            mContactDatas.get(position).getNumber());
                                    smsIntent.putExtra("sms_body", "");
                                    startActivity(smsIntent);
                                }
                            } catch (Exception ex) {
                                Log.e("Send SMS issue: ", "" + ex.toString());
                            }
                        }
                    }
                });
                // The remove action is hidden, so the dialog offers only call, SMS and cancel.
                txtremove.setVisibility(View.GONE);
                txtnumber.setText("" + mContactDatas.get(position).getNumber());
                dialog.show();
            }
        }
    }
}
