/*
 * Reads a call log stored as JSON in private preferences and keeps only the entries whose number
 * matches the call passed in the hosting activity's intent. It splits those entries into incoming,
 * outgoing and missed lists and shows the outgoing list. Tapping a row opens a dialog to call or
 * text that number. When a runtime permission is missing, the tapped row is kept in pos so that
 * onRequestPermissionsResult can repeat the action once the permission is granted. The adapter
 * reads callLogDatasToShow on every call, so whatever list that field holds is what gets drawn.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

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
import android.widget.FrameLayout;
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

public class Fragment_Outgoing extends Fragment {

    /**
     * Whether rows show the contact name and photo; loaded from the "contactIdentity" default
     * preference, which defaults to true.
     */
    private boolean showContact = true;
    private ListView lstCallLog;
    /**
     * callLogDatas is the whole deserialized log; callLogDatasToShow is the list the adapter and
     * the dialog actions index into.
     */
    private ArrayList<CallLogData> callLogDatas, callLogDatasToShow;
    private ArrayList<CallLogData> incomingCallLogDatas, outgoingCallLogDatas,
            missedCallLogDatas;
    private CallLogDetailAdapter callLogDetailAdapter;
    private SharedPreferences preferences;
    /**
     * The entry from the launching intent; only its number is used, as the filter key.
     */
    private CallLogData callLogData;
    private Gson gson;
    private int totalCalls = 0;
    private int incoming = 0, outgoing = 0, missed = 0;
    private DrawableManager drawableManager;
    private long totalDuration = 0;
    /**
     * Day-first date with a 24-hour clock, used for each row's timestamp.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "dd-MM-yyyy, HH:mm:ss");
    /**
     * Two request codes let onRequestPermissionsResult tell an SMS grant from a call grant.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 5101;
    private final int REQUEST_CODE_ASK_PERMISSIONS_Call = 5102;
    /**
     * Row of the most recent tap, read back in onRequestPermissionsResult, where the listener's
     * position parameter is out of scope.
     */
    private int pos;

    public Fragment_Outgoing() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.outgoing_calls,
                container, false);

        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        showContact = settings.getBoolean("contactIdentity", true);
        drawableManager = new DrawableManager();
        lstCallLog = rootView.findViewById(R.id.lstCallLog);
        gson = new Gson();
        // The extra is one CallLogData as JSON; a null or empty string leaves callLogData unset,
        // and the filter loop below reads its number.
        String strIntent = getActivity().getIntent().getStringExtra(
                "Log Number");
        if (strIntent != null) {
            if (strIntent.length() > 0) {
                callLogData = gson.fromJson(strIntent, CallLogData.class);
            }
        }
        // The full call log is read from this file as one JSON array.
        preferences = getActivity().getSharedPreferences("CallLogPreference",
                Context.MODE_PRIVATE);
        // A missing, empty or unparsable stored value leaves callLogDatas unassigned, because the
        // exception is swallowed; the loop below expects a list.
        try {
            // The TypeToken keeps the generic element type, so Gson builds CallLogData objects
            // rather than generic maps.
            Type testType = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();
            String out = preferences.getString("logDetailsArray", null);
            if (out != null) {
                if (out.length() > 0) {
                    callLogDatas = gson.fromJson(out, testType);
                }
            }
        } catch (Exception ex) {

        }
        incomingCallLogDatas = new ArrayList<CallLogData>();
        outgoingCallLogDatas = new ArrayList<CallLogData>();
        missedCallLogDatas = new ArrayList<CallLogData>();
        // Sum of the durations of all matching calls, in the same units getDurationString treats
        // as seconds.
        totalDuration = 0;
        for (int i = 0; i < callLogDatas.size(); i++) {
            // Numbers must be equal as strings, ignoring case, so differently formatted forms of
            // one number count as different numbers.
            if (callLogDatas.get(i).getNumber()
                            .equalsIgnoreCase(callLogData.getNumber())) {
                // Long.parseLong throws on a non-numeric duration, and nothing here catches it.
                totalDuration = totalDuration
                        + Long.parseLong(callLogDatas.get(i).getDuration());
                if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                    // Incoming calls
                    incomingCallLogDatas.add(callLogDatas.get(i));
                    incoming++;
                } else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
                    // Outgoing calls
                    outgoingCallLogDatas.add(callLogDatas.get(i));
                    outgoing++;
                } else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE
                        || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
                    // Missed calls
                    missedCallLogDatas.add(callLogDatas.get(i));
                    missed++;
                }
            }
        }
        callLogDatasToShow = new ArrayList<CallLogData>();
        callLogDetailAdapter = new CallLogDetailAdapter();
        lstCallLog.setAdapter(callLogDetailAdapter);
        // This replaces the empty list created two lines above; the adapter sees the change
        // because getCount reads the field, and notifyDataSetChanged then redraws.
        callLogDatasToShow= outgoingCallLogDatas;
        callLogDetailAdapter.notifyDataSetChanged();
        // The list is hidden entirely when there are no outgoing calls to this number.
        if (callLogDatasToShow.size() > 0) {
            lstCallLog.setVisibility(View.VISIBLE);
        } else {
            lstCallLog.setVisibility(View.GONE);
        }
        lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // Remembered for the permission result callback
                pos = position;
                // The dialog is stretched to the screen's full pixel width; its height wraps its
                // content.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fav_dialoge);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                dialog.getWindow().setLayout(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                TextView txtname = dialog.findViewById(R.id.fav_txtname_dialog);
                TextView txtnumber = dialog.findViewById(R.id.fav_txtnumber_dialog);
                TextView txtcall = dialog.findViewById(R.id.txt_call_fav);
                TextView txtsms = dialog.findViewById(R.id.txt_sms_fav);
                TextView txtremove = dialog.findViewById(R.id.txt_remove_fav);
                TextView txtcancel = dialog.findViewById(R.id.txt_cancel_fav);
                RoundedImageView fav_contact = dialog.findViewById(R.id.fav_contact);
                // Only a null name hides the name view; an empty name is still shown as blank
                // text.
                if (callLogDatasToShow.get(position).getName() == null) {
                    txtname.setVisibility(View.GONE);
                } else {
                    txtname.setText("" + callLogDatasToShow.get(position).getName());
                }
                if (callLogDatasToShow.size() > 0) {
                    // A null or empty photo URI falls back to the placeholder; any other value is
                    // loaded asynchronously by DrawableManager, with true as its last argument
                    // here and false in the list rows.
                    String pic = callLogDatasToShow.get(position).getUri();
                    if (pic != null) {
                        if (pic.equalsIgnoreCase("")) {
                            fav_contact.setImageResource(R.drawable.icon_radar_person);
                        } else {
                            drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(), fav_contact, true);
                        }
                    } else {
                        fav_contact.setImageResource(R.drawable.icon_radar_person);
                    }
                }
                txtcall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog closes before the permission check, so after a denial the
                        // user has to tap the row again.
                        dialog.cancel();
                        // From Android 6.0 (API 23) permissions are granted at runtime; older
                        // versions grant them at install time, so the call is placed directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasCallPhonePermission = getActivity().checkSelfPermission(android.Manifest.permission.CALL_PHONE);
                            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                                // Requesting through the fragment sends the result to this
                                // fragment's onRequestPermissionsResult, which places the call
                                // using pos.
                                requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE},
                                        REQUEST_CODE_ASK_PERMISSIONS_Call);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(position).getNumber()));
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(position).getNumber()));
                            startActivity(intent);
                        }
                    }
                });
                txtcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                txtsms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the call action, the dialog stays open while the SMS permission
                        // prompt is shown and is closed only on the direct path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasSendSmsPermission = getActivity().checkSelfPermission(android.Manifest.permission.SEND_SMS);
                            if (hasSendSmsPermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.SEND_SMS},
                                        REQUEST_CODE_ASK_PERMISSIONS_SMS);
                            } else {
                                dialog.cancel();
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                // This MIME type opens the messaging compose screen with the
                                // recipient filled in from "address" and an empty body.
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                smsIntent.putExtra("address", callLogDatasToShow.get(position).getNumber());
                                smsIntent.putExtra("sms_body", "");
                                startActivity(smsIntent);
                            }
                        } else {
                            dialog.cancel();
                            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.putExtra("address", callLogDatasToShow.get(position).getNumber());
                            smsIntent.putExtra("sms_body", "");
                            startActivity(smsIntent);
                        }
                    }
                });
                // The dialog layout includes a remove action that this screen does not offer.
                txtremove.setVisibility(View.GONE);
                txtnumber.setText("" + callLogDatasToShow.get(position).getNumber());
                dialog.show();
            }
        });
        return rootView;
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds; for example 3725 gives 1 h,
     * remainder 125, then 2 min and 5 s, so "01:02:05". Hours do not roll over into days, and 100
     * or more hours print as three digits.
     */
    private String getDurationString(long seconds) {

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        String hourString = hours < 10 ? "0" + hours : "" + hours;
        String minuteString = minutes < 10 ? "0" + minutes : "" + minutes;
        String secondString = seconds < 10 ? "0" + seconds : "" + seconds;

        return hourString + ":" + minuteString + ":" + secondString;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only grantResults[0] is checked because each request asks for a single permission; a
        // denial or an empty result does nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    // Uses the row stored in pos at the time of the tap, not a position passed
                    // with the result.
                    smsIntent.putExtra("address", callLogDatasToShow.get(pos).getNumber());
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS_Call:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + callLogDatasToShow.get(pos).getNumber()));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Backs the list with the outer callLogDatasToShow field, so reassigning that field changes
     * what is shown after the next notifyDataSetChanged.
     */
    private class CallLogDetailAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public CallLogDetailAdapter() {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return callLogDatasToShow.size();
        }

        /**
         * Rows are identified only by position; the click listener indexes callLogDatasToShow
         * directly and never uses getItem or getItemId.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            class ViewHolder {
                ImageView imgUser;
                TextView txtTitle;
                TextView txtNumber, txtDateTime, txtDuration;
                ImageView imgIsIncoming;
            }
            // Each call inflates a new row instead of reusing convertView, so every scroll creates
            // fresh views.
            ViewHolder holder = new ViewHolder();
            View rowView;
            rowView = layoutInflater.inflate(R.layout.row_calllog, null);
            holder.txtTitle = rowView.findViewById(R.id.txtTitle);
            holder.txtNumber = rowView.findViewById(R.id.txtNumber);
            holder.txtDateTime = rowView
                    .findViewById(R.id.txtDateTime);
            holder.txtDuration = rowView
                    .findViewById(R.id.txtDuration);
            rowView.setTag(holder);
            holder.imgUser = rowView.findViewById(R.id.imgUser);


            try {

                // The photo is loaded only when contact display is on and a URI exists; if the
                // load throws, the app icon is shown, and otherwise the layout's default image
                // stays.
                if (showContact) {

                    if (callLogDatasToShow.get(position).getUri() != null) {
                        drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(position).getUri(),
                                holder.imgUser, false);

                    }
                }
            } catch (Exception es) {
                holder.imgUser.setImageResource(R.drawable.icon);
            }

            holder.imgIsIncoming = rowView
                    .findViewById(R.id.imgIsIncoming);
            // A type outside the three handled groups leaves the badge as the layout defines it.
            int type = callLogDatasToShow.get(position).getType();
            if (type == CallLog.Calls.INCOMING_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.incoming_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(
                        R.color.incoming_background_green));
            } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.outgoing_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(
                        R.color.outgoing_background_blue));
            } else if (type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.missed_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(
                        R.color.missed_background_red));
            }

            // The title falls back to the number when contact display is off or the name is null
            // or empty, so the number can appear twice.
            if ((showContact)
                    && callLogDatasToShow.get(position).getName() != null
                    && callLogDatasToShow.get(position).getName().length() > 0)
                holder.txtTitle.setText(callLogDatasToShow.get(position)
                        .getName());
            else
                holder.txtTitle
                        .setText(callLogDatasToShow.get(position).getNumber());
            holder.txtDateTime.setText(simpleDateFormat.format(
                    callLogDatasToShow.get(position).getDate()));
            holder.txtNumber.setText(callLogDatasToShow.get(position)
                    .getNumber());
            // The stored duration is parsed as seconds, so "75" shows as "00:01:15"; a non-numeric
            // value throws here.
            holder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow
                    .get(position).getDuration())));
            return rowView;
        }

    }
}
