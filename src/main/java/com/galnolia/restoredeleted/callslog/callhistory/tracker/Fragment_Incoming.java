/*
 * Shows the incoming calls stored for one phone number and lets the user call or text that number
 * from any row. The host activity's intent carries that number's entry as JSON under "Log Number",
 * and the full call list is decoded from the JSON under "logDetailsArray" in the
 * "CallLogPreference" preferences. Entries whose number matches ignoring case are sorted into
 * incoming, outgoing and missed lists with counts and a duration total, and the incoming list is
 * bound to the inner adapter. A row tap opens a dialog and stores the row in pos, so that
 * onRequestPermissionsResult can finish a call or SMS once a runtime permission is granted.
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
import android.widget.LinearLayout;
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

public class Fragment_Incoming extends Fragment {

    private ListView lstCallLog;
    private TextView txtNoLogs;
    private CallLogDetailAdapter callLogDetailAdapter;
    private DrawableManager drawableManager;
    /**
     * When false, rows show the number instead of the name and skip loading the contact photo;
     * read from the default preference "contactIdentity", which defaults to true.
     */
    private boolean showContact = true;
    /**
     * Every stored call entry, decoded from preferences; assigned only when the stored string is
     * non-empty and parses.
     */
    private ArrayList<CallLogData> callLogDatas;
    private ArrayList<CallLogData> outgoingCallLogDatas;
    private ArrayList<CallLogData> incomingCallLogDatas;
    private ArrayList<CallLogData> missedCallLogDatas;
    /**
     * The list the adapter and the click handlers index by position; it points at
     * incomingCallLogDatas itself rather than a copy.
     */
    private ArrayList<CallLogData> callLogDatasToShow;
    /**
     * Entry from the intent whose number selects which stored calls are kept; stays null when the
     * extra is absent or empty.
     */
    private CallLogData callLogData;
    private Gson gson;

    private int totalCalls = 0;
    /**
     * Per-type counts and the summed duration in seconds, filled by the filtering loop in
     * onCreateView.
     */
    private int incoming = 0;
    private int outgoing = 0;
    private int missed = 0;
    private long totalDuration = 0;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");

    private SharedPreferences preferences;

    /**
     * Distinct request codes let onRequestPermissionsResult tell whether an SMS or a call is
     * waiting on the permission answer.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 3101;
    private final int REQUEST_CODE_ASK_PERMISSIONS_Call = 3102;
    /**
     * Row of the most recent tap, written when the dialog opens, because the permission callback
     * receives no position of its own.
     */
    private int pos = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incoming_calls, container, false);

        showContact = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("contactIdentity", true);

        drawableManager = new DrawableManager();

        lstCallLog = view.findViewById(R.id.lstCallLog);
        txtNoLogs = view.findViewById(R.id.txtNoLogs);

        gson = new Gson();

        String json = getActivity().getIntent().getStringExtra("Log Number");
        if (json != null && json.length() > 0) {
            callLogData = gson.fromJson(json, CallLogData.class);
        }

        preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
        try {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<CallLogData>, so
            // Gson builds CallLogData elements and not generic maps.
            Type testType = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();
            String out = preferences.getString("logDetailsArray", null);
            if (out != null && out.length() > 0) {
                callLogDatas = gson.fromJson(out, testType);
            }
        } catch (Exception e) {

        }

        incomingCallLogDatas = new ArrayList<>();
        outgoingCallLogDatas = new ArrayList<>();
        missedCallLogDatas = new ArrayList<>();

        //logic to show statistics
        totalDuration = 0;
        // Only entries whose number equals the selected one ignoring case are kept, and the
        // duration string is parsed as seconds before the type check, so every matching call adds
        // to the total. Example: matching entries incoming "30", outgoing "45" and missed "0" give
        // incoming=1, outgoing=1, missed=1 and totalDuration=75.
        for (int i = 0; i < callLogDatas.size(); i++) {
            if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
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
        // The adapter reads the field on every call, so after this assignment it sees the incoming
        // list instead of the empty one created above.
        callLogDatasToShow = incomingCallLogDatas;
        callLogDetailAdapter.notifyDataSetChanged();
        // The list is hidden when the number has no incoming calls.
        if (callLogDatasToShow.size() > 0) {
            lstCallLog.setVisibility(View.VISIBLE);
        } else {
            lstCallLog.setVisibility(View.GONE);
        }

        lstCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fav_dialoge);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                // The dialog spans the full screen width in pixels, and its height wraps its
                // content.
                dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView txtname = dialog.findViewById(R.id.fav_txtname_dialog);
                TextView txtnumber = dialog.findViewById(R.id.fav_txtnumber_dialog);
                TextView txtcall = dialog.findViewById(R.id.txt_call_fav);
                TextView txtsms = dialog.findViewById(R.id.txt_sms_fav);
                TextView txtremove = dialog.findViewById(R.id.txt_remove_fav);
                TextView txtcancel = dialog.findViewById(R.id.txt_cancel_fav);
                RoundedImageView fav_contact = dialog.findViewById(R.id.fav_contact);

                // A null name hides the name view, while a non-null name is shown even if it is
                // empty.
                if (callLogDatasToShow.get(position).getName() == null) {
                    txtname.setVisibility(View.GONE);
                } else
                    txtname.setText("" + callLogDatasToShow.get(position).getName());
                // A null or empty photo URI shows the placeholder person icon, and any other value
                // is loaded through the DrawableManager.
                if (callLogDatasToShow.size() > 0) {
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

                pos=position;
                txtcall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog closes before the permission check, so it is gone even when a
                        // permission request follows.
                        dialog.cancel();
                        // From API 23 the CALL_PHONE permission is checked at run time; if it is
                        // missing, the request's answer reaches onRequestPermissionsResult with
                        // code 3102, which places the call for pos. Below API 23 the call is
                        // placed at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasCallPhonePermission = getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE);
                            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                        REQUEST_CODE_ASK_PERMISSIONS_Call);

                            }else {
                                // ACTION_CALL with a tel: URI starts the call directly instead of
                                // opening the dialer.
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:"
                                        + callLogDatasToShow.get(position).getNumber()));
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:"
                                    + callLogDatasToShow.get(position).getNumber()));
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
                        // Unlike the call button, this one closes the dialog only when it can open
                        // the messaging screen right away, so the dialog stays open while SEND_SMS
                        // is being requested.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasSendSmsPermission = getActivity().checkSelfPermission(Manifest.permission.SEND_SMS);
                            if (hasSendSmsPermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                                        REQUEST_CODE_ASK_PERMISSIONS_SMS);

                            }else {
                                dialog.cancel();
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                // The vnd.android-dir/mms-sms type opens a messaging app, with the
                                // "address" extra as the recipient and an empty "sms_body".
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                smsIntent.putExtra("address", callLogDatasToShow.get(position).getNumber());
                                smsIntent.putExtra("sms_body", "");
                                startActivity(smsIntent);
                            }
                        } else {
                            dialog.cancel();
                            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.putExtra("address",callLogDatasToShow.get(position).getNumber());
                            smsIntent.putExtra("sms_body", "");
                            startActivity(smsIntent);
                        }

                    }
                });
                // The remove action from the shared dialog layout is hidden, leaving only call,
                // SMS and cancel.
                txtremove.setVisibility(View.GONE);
                txtnumber.setText("" + callLogDatasToShow.get(position).getNumber());
                dialog.show();
            }
        });

        return view;
    }

    // Formats a duration in seconds as hh:mm:ss
    private String getDurationString(long seconds) {
        // Splits the seconds into hours, minutes and seconds and pads each part below 10 with a
        // zero. Example: 3725 gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds, which is
        // "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        String hoursString;
        String minutesString;
        String secondsString;

        if (hours < 10) {
            hoursString = "0" + hours;
        } else {
            hoursString = "" + hours;
        }

        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        return hoursString + ":" + minutesString + ":" + secondsString;
    }

    /**
     * getItem returns null and getItemId returns 0, so rows are always read straight from
     * callLogDatasToShow by position, as the click listener does.
     */
    private class CallLogDetailAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public CallLogDetailAdapter() {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return callLogDatasToShow.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = new ViewHolder();
            // A new row is inflated on every call, and the view passed in is not reused.
            view = layoutInflater.inflate(R.layout.row_calllog, null);
            holder.txtTitle = view.findViewById(R.id.txtTitle);
            holder.txtNumber = view.findViewById(R.id.txtNumber);
            holder.txtDateTime = view.findViewById(R.id.txtDateTime);
            holder.txtDuration = view.findViewById(R.id.txtDuration);
            view.setTag(holder);

            holder.imgUser = view.findViewById(R.id.imgUser);
            // Any exception while loading the photo falls back to the app icon; when the photo is
            // skipped, the layout's own image stays.
            try {
                if (showContact && callLogDatasToShow.get(i).getUri() != null) {
                    drawableManager.fetchDrawablefromURI(getActivity(), callLogDatasToShow.get(i).getUri(), holder.imgUser, false);
                }
            } catch (Exception e) {
                holder.imgUser.setImageResource(R.drawable.icon);
            }

            holder.imgIsIncoming = view.findViewById(R.id.imgIsIncoming);
            // Incoming, outgoing and missed or rejected calls get their own icon and background
            // color, and any other type keeps the layout defaults.
            int type = callLogDatasToShow.get(i).getType();
            if (type == CallLog.Calls.INCOMING_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.incoming_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.incoming_background_green));
            } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.outgoing_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.outgoing_background_blue));
            } else if (type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE) {
                holder.imgIsIncoming.setImageResource(R.drawable.missed_white);
                holder.imgIsIncoming.setBackgroundColor(getResources().getColor(R.color.missed_background_red));
            }

            // The contact name is used as the title only when showContact is set and the name is
            // non-empty; otherwise the number is shown.
            if (showContact && callLogDatasToShow.get(i).getName() != null && callLogDatasToShow.get(i).getName().length() > 0) {
                holder.txtTitle.setText(callLogDatasToShow.get(i).getName());
            } else {
                holder.txtTitle.setText(callLogDatasToShow.get(i).getNumber());
            }
            holder.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(i).getDate()));
            holder.txtNumber.setText(callLogDatasToShow.get(i).getNumber());
            // The stored duration must be a numeric string, because Long.parseLong throws on any
            // other value.
            holder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow.get(i).getDuration())));

            return view;
        }

        public class ViewHolder {

            ImageView imgUser, imgIsIncoming;
            TextView txtTitle, txtDateTime, txtDuration, txtNumber;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored pos chooses the number; a denied permission or an empty grantResults array
        // does nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", callLogDatasToShow.get(pos).getNumber());
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_Call:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:"
                            + callLogDatasToShow.get(pos).getNumber()));
                    startActivity(intent);

                }

                break;
        }

    }

}
