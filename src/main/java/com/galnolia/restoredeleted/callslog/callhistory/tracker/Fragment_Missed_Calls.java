/*
 * Shows the missed and rejected calls for one phone number, taken from a call log list stored as
 * JSON in shared preferences. The number arrives in the hosting activity's intent as a
 * JSON-encoded CallLogData. onCreateView decodes both, sorts the matching entries into incoming,
 * outgoing and missed lists while summing durations, and points the adapter at the missed list.
 * Tapping a row opens a dialog to call or text that number. On Android M and later each action
 * first checks its runtime permission; if the permission is missing, onRequestPermissionsResult
 * finishes the action using the row index saved in pos.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.Favorite.RoundedImageView;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.DrawableManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Fragment_Missed_Calls extends Fragment {

    private ListView lstCallLog;
    private CallLogDetailAdapter callLogDetailAdapter;
    /**
     * Full decoded log from the "logDetailsArray" key; stays unassigned if the key is missing,
     * empty or fails to parse.
     */
    private ArrayList<CallLogData> callLogDatas;
    /**
     * Entries for the selected number, split by call type; rebuilt on every view creation.
     */
    private ArrayList<CallLogData> incomingCallLogDatas;
    private ArrayList<CallLogData> outgoingCallLogDatas;
    private ArrayList<CallLogData> missedCallLogDatas;
    /**
     * Read directly by the adapter; after onCreateView it is the same list object as
     * missedCallLogDatas, not a copy.
     */
    private ArrayList<CallLogData> callLogDatasToShow;
    /**
     * Entry decoded from the "Log Number" extra; only its number is used, as the filter key.
     */
    private CallLogData callLogData;
    private SharedPreferences preferences;
    private Gson gson;
    /**
     * Backed by the "contactIdentity" preference, default true; when false, rows show the number
     * as title and skip photo loading.
     */
    private boolean showContact = true;
    private DrawableManager drawableManager;
    private int totalCalls = 0;
    /**
     * Counters mirror the bucket sizes. totalDuration sums seconds over every matching call,
     * including types that land in no bucket.
     */
    private int incoming = 0;
    private int outgoing = 0;
    private int missed = 0;
    private long totalDuration = 0;
    /**
     * Day-month-year then 24-hour time with seconds, used for each row's date text.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
    /**
     * Index of the last tapped row, so a permission result that arrives later still knows which
     * number to act on.
     */
    private int pos;
    /**
     * Request codes only need to differ from each other so onRequestPermissionsResult can tell the
     * SMS and call requests apart.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 4101;
    private final int REQUEST_CODE_ASK_PERMISSIONS_Call = 4102;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * must stay.
     */
    public Fragment_Missed_Calls() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.missed_calls, container, false);

        // Read each time the view is built, so a changed preference takes effect on the next
        // creation.
        showContact = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("contactIdentity", true);
        drawableManager = new DrawableManager();
        lstCallLog = view.findViewById(R.id.lstCallLog);
        gson = new Gson();

        // When the extra is absent or empty, callLogData is not assigned here and the filter below
        // depends on it being set.
        String json = getActivity().getIntent().getStringExtra("Log Number");
        if (json != null && json.length() > 0) {
            callLogData = gson.fromJson(json, CallLogData.class);
        }
        // Separate private preferences file from the default one read above.
        preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
        try {
            // The anonymous TypeToken subclass captures the generic type, so Gson builds
            // CallLogData elements rather than generic maps.
            Type testType = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();
            // Any exception while reading or decoding is swallowed, leaving callLogDatas as it
            // was.
            String out = preferences.getString("logDetailsArray", null);
            if (out != null && out.length() > 0) {
                callLogDatas = gson.fromJson(out, testType);
            }
        } catch (Exception e) {
        }

        incomingCallLogDatas = new ArrayList<>();
        outgoingCallLogDatas = new ArrayList<>();
        missedCallLogDatas = new ArrayList<>();


        // Reset before summing so a rebuilt view does not add onto the previous total.
        totalDuration = 0;
        for (int i = 0; i < callLogDatas.size(); i++) {
            // Numbers are compared as whole strings ignoring case, with no format normalisation,
            // so the same line written with and without a prefix counts as two numbers.
            if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
                // Duration is a string of seconds; a non-numeric value makes Long.parseLong throw,
                // and nothing here catches it.
                totalDuration += Long.parseLong(callLogDatas.get(i).getDuration());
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

        callLogDatasToShow = new ArrayList<>();

        callLogDetailAdapter = new CallLogDetailAdapter();

        lstCallLog.setAdapter(callLogDetailAdapter);

        // Assigns the bucket itself; the adapter, created just above, reads this field on every
        // call, so the notify below picks it up.
        callLogDatasToShow = missedCallLogDatas;


        callLogDetailAdapter.notifyDataSetChanged();

        // The list is hidden entirely when the number has no missed or rejected calls.
        if (callLogDatasToShow.size() > 0)
            lstCallLog.setVisibility(View.VISIBLE);
        else
            lstCallLog.setVisibility(View.GONE);


        lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override


            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                // remembered for onRequestPermissionsResult
                pos = i;
                // The dialog is built anew on each tap and spans the full screen width with height
                // fitted to its content.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fav_dialoge);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;

                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView txtname = dialog.findViewById(R.id.fav_txtname_dialog);
                TextView txtnumber = dialog.findViewById(R.id.fav_txtnumber_dialog);
                TextView txtcall = dialog.findViewById(R.id.txt_call_fav);
                TextView txtsms = dialog.findViewById(R.id.txt_sms_fav);
                TextView txtremove = dialog.findViewById(R.id.txt_remove_fav);
                TextView txtcancel = dialog.findViewById(R.id.txt_cancel_fav);
                RoundedImageView fav_contact = dialog.findViewById(R.id.fav_contact);

                // A null name hides the name line; an empty name is shown as blank text.
                if (callLogDatasToShow.get(i).getName() == null) {
                    txtname.setVisibility(View.GONE);
                } else {
                    txtname.setText("" + callLogDatasToShow.get(i).getName());
                }
                if (callLogDatasToShow.size() > 0) {
                    // A null or empty photo URI shows the placeholder; otherwise DrawableManager
                    // loads the image from the URI into the dialog's view.
                    String pic = callLogDatasToShow.get(i).getUri();
                    if (pic != null) {
                        if (pic.equalsIgnoreCase("")) {
                            fav_contact.setImageResource(R.drawable.icon_radar_person);
                        } else {
                            drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(i).getUri(), fav_contact, true);
                        }
                    } else {
                        fav_contact.setImageResource(R.drawable.icon_radar_person);
                    }
                }

                txtcall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the permission check, so if permission must be
                        // requested it is already gone.
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            int hasCallPhonePermission = getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE);
                            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                                // Requesting through the fragment routes the answer to this
                                // fragment's onRequestPermissionsResult, which places the call for
                                // row pos.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                        REQUEST_CODE_ASK_PERMISSIONS_Call);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                // ACTION_CALL dials at once without the dialer's confirmation and
                                // needs CALL_PHONE to be granted.
                                intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(i).getNumber()));
                                startActivity(intent);
                            }
                        } else {
                            // Before Android M, permissions are granted at install, so the call
                            // starts without a runtime check.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(i).getNumber()));
                            startActivity(intent);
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
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            int hasSendSmsPermission = getActivity().checkSelfPermission(Manifest.permission.SEND_SMS);
                            if (hasSendSmsPermission != PackageManager.PERMISSION_GRANTED) {
                                // Unlike the call path, the dialog stays open while SMS permission
                                // is requested.
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                                        REQUEST_CODE_ASK_PERMISSIONS_SMS);
                            } else {
                                dialog.cancel();
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                // This MIME type with "address" and an empty "sms_body" extra
                                // opens a messaging app composing to the number.
                                sendIntent.setType("vnd.android-dir/mms-sms");
                                sendIntent.putExtra("address", callLogDatasToShow.get(i).getNumber());
                                sendIntent.putExtra("sms_body", "");
                                startActivity(sendIntent);
                            }
                        } else {
                            dialog.cancel();
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setType("vnd.android-dir/mms-sms");
                            sendIntent.putExtra("address", callLogDatasToShow.get(i).getNumber());
                            sendIntent.putExtra("sms_body", "");
                            startActivity(sendIntent);
                        }
                    }
                });


                // The shared dialog layout has a remove action that this screen hides.
                txtremove.setVisibility(View.GONE);
                // String concatenation turns a null number into the text "null" instead of
                // failing.
                txtnumber.setText("" + callLogDatasToShow.get(i).getNumber());
                dialog.show();
            }
        });


        return view;
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds; e.g. 3725 gives 1 h, 2 min, 5 s,
     * so "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
     */
    private String getDurationString(long seconds) {
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        seconds = seconds % 60;


        String hourString;
        if (hour < 10) {
            hourString = "0" + hour;
        } else {
            hourString = "" + hour;
        }
        String minuteString;
        if (minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = "" + minute;
        }
        String secondsString;
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        return "" + hourString + ":" + minuteString + ":" + secondsString;
    }

    /**
     * Draws the rows of callLogDatasToShow, reading the fragment's field on every call rather than
     * holding its own copy.
     */
    private class CallLogDetailAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public CallLogDetailAdapter() {
            // Needs an attached activity, so it is built only inside onCreateView.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return callLogDatasToShow.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up by position in callLogDatasToShow instead, as the click handler
            // does.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            // A new row is inflated on every call; the holder stored as tag below is not read back
            // in this method.
            convertView = layoutInflater.inflate(R.layout.row_calllog, null);
            viewHolder.txtTitle = convertView.findViewById(R.id.txtTitle);
            viewHolder.txtNumber = convertView.findViewById(R.id.txtNumber);
            viewHolder.txtDateTime = convertView.findViewById(R.id.txtDateTime);
            viewHolder.txtDuration = convertView.findViewById(R.id.txtDuration);

            convertView.setTag(viewHolder);

            viewHolder.imgUser = convertView.findViewById(R.id.imgUser);
            // A photo is requested only when contact display is on and a URI exists; if loading
            // throws, the generic icon is shown instead.
            try {
                // set profile photo
                if (showContact && callLogDatasToShow.get(position).getUri() != null) {
                    drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), viewHolder.imgUser, false);
                }
            } catch (Exception e) {
                viewHolder.imgUser.setImageResource(R.drawable.icon);
            }
            viewHolder.imgIsIncoming = convertView.findViewById(R.id.imgIsIncoming);

            // set call log type
            int type = callLogDatasToShow.get(position).getType();
            if (type == CallLog.Calls.INCOMING_TYPE) {
                viewHolder.imgIsIncoming.setImageResource(R.drawable.incoming_white);
                viewHolder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.incoming_background_green));
            } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                viewHolder.imgIsIncoming.setImageResource(R.drawable.outgoing_white);
                viewHolder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.outgoing_background_blue));
            } else if (type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE) {
                viewHolder.imgIsIncoming.setImageResource(R.drawable.missed_white);
                viewHolder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.missed_background_red));
            }

            // set names, number and date time
            if (showContact && callLogDatasToShow.get(position).getName() != null && callLogDatasToShow.get(position).getName().length() > 0) {
                viewHolder.txtTitle.setText(callLogDatasToShow.get(position).getName());
            } else {
                viewHolder.txtTitle.setText(callLogDatasToShow.get(position).getNumber());
            }
            // SimpleDateFormat.format accepts either a Date or a Number of epoch milliseconds.
            viewHolder.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(position).getDate()));
            viewHolder.txtNumber.setText(callLogDatasToShow.get(position).getNumber());
            // The stored duration string is parsed as seconds and rendered as HH:MM:SS by
            // getDurationString.
            viewHolder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow.get(position).getDuration())));
            return convertView;
        }

        /**
         * Holds the looked-up child views of one row.
         */
        public class ViewHolder {
            TextView txtTitle, txtNumber, txtDuration, txtDateTime;
            ImageView imgIsIncoming;
            ImageView imgUser;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the click handler's SMS intent for row pos; the dialog from that tap
                    // is still open behind it.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("address", callLogDatasToShow.get(pos).getNumber());
                    sendIntent.putExtra("sms_body", "");
                    startActivity(sendIntent);
                }
                return;
            }
            case REQUEST_CODE_ASK_PERMISSIONS_Call: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Places the call for row pos; its dialog was already closed before the
                    // request.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(pos).getNumber()));
                    startActivity(intent);
                }
                return;
            }
        }
    }
}
