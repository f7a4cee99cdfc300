/*
 * Shows call statistics for one phone number. It takes the selected entry from the launching
 * intent as JSON and the full stored call history from private preferences, then tallies the
 * entries that match by type and by talk time. onCreateView does the tally first. displayStatistic
 * then fills the header and count labels and builds the parallel label, value and color arrays,
 * which setDataForPieChart turns into the pie chart, so those two must run in that order. Tapping
 * the call row opens a dialog to phone or message the number.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.Favorite.RoundedImageView;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.CallLogData;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.data.ConstantData;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Fragment_All_Calls extends Fragment {

    private PieChart mChart;
    private ActionBar actionBar;
    /**
     * Read from the "contactIdentity" default preference in onCreateView; when false, no contact
     * photo is loaded and the name label shows the number instead of the stored name.
     */
    private boolean showContact = true;
    private LinearLayout linearStatic, ll_call;
    private SharedPreferences preferences;
    /**
     * The single entry chosen by the caller, parsed from the intent; its number is the key that
     * every stored entry is matched against.
     */
    private CallLogData callLogData;
    /**
     * callLogDatas holds the whole stored history, while the three typed lists collect only the
     * entries matching the selected number.
     */
    private ArrayList<CallLogData> callLogDatasToShow, callLogDatas, outgoingCallLogDatas, missedCallLogDatas, incomingCallLogDatas;
    private ImageView img_photo;
    private TextView txtName, txtNumber, txtIncoming, txtoutgoing, txtMissed, txtTotalCalls, txttotalhour_incoming, txttotalhour_outgoing;
    private Gson gson;

    /**
     * missed also counts rejected calls, and totalCalls is the sum of the three counts once the
     * tally loop ends.
     */
    private int totalCalls = 0, incoming = 0, outgoing = 0, missed = 0;
    /**
     * These start as raw seconds summed over matching incoming calls; after the split below,
     * secondValue_in holds only the 0-59 remainder.
     */
    private long secondValue_in = 0, minuteValue_in = 0, hourValue_in = 0;
    private long secondValue_out = 0, minuteValue_out = 0, hourValue_out = 0;
    private long totalDuration = 0;

    /**
     * Parallel chart arrays: position i in yValues, xValues and colors all describe the same
     * slice; displayStatistic replaces these three-slot versions with ones sized to the non-zero
     * call types.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private int[] yValues = new int[3];
    private ArrayList<String> call_data_list = new ArrayList<>();
    private String[] xValues = new String[3];

    public Fragment_All_Calls() {
    }

    /**
     * Opaque slice colors in fixed order incoming, outgoing, missed; displayStatistic picks by
     * call type, so a slice keeps its color even when another type has no calls.
     */
    public static final int[] MY_COLORS = {
            Color.argb(255, 0, 114, 187),
            Color.argb(255, 0, 170, 161),
            Color.argb(255, 194, 91, 86),
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default labels for all three types; displayStatistic later swaps in an array holding
        // only the types that occur.
        xValues[0] = getActivity().getResources().getString(R.string.incoming);
        xValues[1] = getActivity().getResources().getString(R.string.outgoing);
        xValues[2] = getActivity().getResources().getString(R.string.missed_call);

        for (int c : MY_COLORS) colors.add(c);
        actionBar = getActionBar();
        actionBar.setTitle(R.string.Call_log);

    }

    public ActionBar getActionBar() {
        // The cast requires the host activity to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_calls, container, false);
        img_photo = view.findViewById(R.id.img_photo);
        txtName = view.findViewById(R.id.txtName);
        txtNumber = view.findViewById(R.id.txtNumber);
        txtIncoming = view.findViewById(R.id.txtIncomingValue);
        txtoutgoing = view.findViewById(R.id.txtOutgoingValue);
        txtMissed = view.findViewById(R.id.txtMissedValue);
        txtTotalCalls = view.findViewById(R.id.txtTotalCallsValue);
        txttotalhour_incoming = view.findViewById(R.id.txttotalhour_incoming);
        txttotalhour_outgoing = view.findViewById(R.id.txttotalhour_outgoing);
        ll_call = view.findViewById(R.id.ll_call);
        linearStatic = view.findViewById(R.id.linearStatic);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showContact = sp.getBoolean("contactIdentity", true);
        gson = new Gson();
        // The selected entry arrives as a JSON string under "Log Number"; when it is absent or
        // empty, callLogData is not parsed.
        String json = getActivity().getIntent().getStringExtra("Log Number");

        //get selected log number detail
        if (json != null && json.length() > 0)
            callLogData = gson.fromJson(json, CallLogData.class);

        ///All log details
        preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);

        // Any parse failure is swallowed, leaving callLogDatas with whatever value it had before.
        try {
            // The TypeToken keeps the generic element type, which erasure would otherwise lose, so
            // Gson builds CallLogData objects rather than maps.
            Type testType = new TypeToken<ArrayList<CallLogData>>() {
            }.getType();

            // The full history is stored as one JSON array; a missing key returns null and nothing
            // is parsed.
            String out = preferences.getString("logDetailsArray", null);

            if (out != null && out.length() > 0)
                callLogDatas = gson.fromJson(out, testType);
        } catch (Exception e) {

        }
        // Fresh lists on every view creation keep displayStatistic from appending its labels a
        // second time when the view is rebuilt.
        call_data_list = new ArrayList<>();
        incomingCallLogDatas = new ArrayList<>();
        outgoingCallLogDatas = new ArrayList<>();
        missedCallLogDatas = new ArrayList<>();
        totalDuration = 0;
        // The view can be created again for the same fragment, so the counts start from zero.
        incoming = outgoing = missed = 0;
        secondValue_in = secondValue_out = 0;

        // Numbers are compared as strings ignoring case, so two differently formatted forms of the
        // same number are counted apart; entries of other call types add to totalDuration but to
        // no count.
        for (int i=0 ; i <callLogDatas.size();i++)
        {
            if(callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber()))
            {
                // Each duration is parsed as whole seconds with Long.parseLong, so every matching
                // entry needs a numeric duration string.
                totalDuration=totalDuration+Long.parseLong(callLogDatas.get(i).getDuration());
                if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
                    incomingCallLogDatas.add(callLogDatas.get(i));
                    incoming++;
                    secondValue_in += Long.parseLong(callLogDatas.get(i).getDuration());
                }
                else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
                    outgoingCallLogDatas.add(callLogDatas.get(i));
                    outgoing++;
                    secondValue_out += Long.parseLong(callLogDatas.get(i).getDuration());
                }
                else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
                    // Rejected calls join the missed group and add no time to either duration
                    // total.
                    missedCallLogDatas.add(callLogDatas.get(i));
                    missed++;
                }
            }
        }
        // Example: 3725 s gives hour 1, minute (3725 % 3600) / 60 = 2, second 3725 % 60 = 5, shown
        // as "01h 02m 05s"; hours of 100 or more print with three digits.
        hourValue_in=secondValue_in/3600;
        minuteValue_in =(secondValue_in%3600)/60;
        // This must come after the minute step, because it overwrites the raw second total that
        // the minute calculation reads.
        secondValue_in=secondValue_in%60;
        String hourString;
        // Values under 10 get a leading zero so each field shows at least two digits.
        if(hourValue_in<10)
            hourString="0"+hourValue_in;
        else
            hourString=""+hourValue_in;
        String minuteString;
        if(minuteValue_in <10)
            minuteString="0"+ minuteValue_in;
        else
            minuteString=""+ minuteValue_in;
        String secondString;
        if(secondValue_in <10)
            secondString="0"+ secondValue_in;
        else
            secondString=""+ secondValue_in;


        String duration_incom=hourString+"h "+minuteString+"m "+secondString+"s";
        txttotalhour_incoming.setText(""+duration_incom);


        // Same hour, minute and second split for the outgoing total.
        hourValue_out=secondValue_out/3600;
        minuteValue_out =(secondValue_out%3600)/60;
        secondValue_out=secondValue_out%60;
        String hourString_out;
        if(hourValue_out<10)
            hourString_out="0"+hourValue_out;
        else
            hourString_out=""+hourValue_out;
        String minuteString_out;
        if(minuteValue_out <10)
            minuteString_out="0"+ minuteValue_out;
        else
            minuteString_out=""+ minuteValue_out;
        String secondString_out;
        if(secondValue_out <10)
            secondString_out="0"+ secondValue_out;
        else
            secondString_out=""+ secondValue_out;


        String duration_out=hourString_out+"h "+minuteString_out+"m "+secondString_out+"s";
        txttotalhour_outgoing.setText(""+duration_out);

        //calculate count
        totalCalls = incoming + outgoing + missed;


        // This must run before setDataForPieChart, because it sizes and fills the arrays the chart
        // reads.
        displayStatistic();
        mChart = view.findViewById(R.id.chart1);
        mChart.setRotationEnabled(true);
        // Both callbacks are empty, so selecting a slice only triggers the chart's own highlight.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });

        setDataForPieChart();

        ll_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // Reusing the header label makes the dialog show the same name-or-number choice as
                // the screen.
                txtname.setText("" + txtName.getText().toString());

                if (showContact) {
                    // The dialog photo follows the same showContact rule as the header photo.
                    byte[] data = ConstantData.getContactPhotoFromNumber(getActivity(), callLogData.getNumber());
                    if (data != null)
                        fav_contact.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
                txtcall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From API 23 the permission is checked at run time; if CALL_PHONE is not
                        // granted, the dialog just closes and no call or permission request is
                        // made.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                dialog.dismiss();
                                return;
                            }
                        }
                        dialog.dismiss();

                        // ACTION_CALL places the call directly, without stopping in the dialer for
                        // confirmation.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + callLogData.getNumber()));
                        startActivity(intent);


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
                        dialog.cancel();

                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        // This MIME type with the "address" extra opens a messaging screen
                        // addressed to the number, with an empty body.
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", callLogData.getNumber());
                        smsIntent.putExtra("sms_body", "");
                        startActivity(smsIntent);
                    }
                });
                // This screen has no remove action, so that dialog option is hidden.
                txtremove.setVisibility(View.GONE);
                txtnumber.setText("" + callLogData.getNumber());
                dialog.show();
            }
        });
        return view;
    }


    /**
     * Uses the same split as the duration labels but joins with colons, e.g. 3725 s becomes
     * "01:02:05" and 0 becomes "00:00:00".
     */
    private String getDurationString(long totalTime) {
        long secondValue = totalTime, hourValue = secondValue / 3600, minuteValue = (secondValue % 3600) / 60;
        secondValue = secondValue % 60;
        String hourString;
        if (hourValue < 10)
            hourString = "0" + hourValue;
        else
            hourString = "" + hourValue;
        String minuteString;
        if (minuteValue < 10)
            minuteString = "0" + minuteValue;
        else
            minuteString = "" + minuteValue;
        String secondString;
        if (secondValue < 10)
            secondString = "0" + secondValue;
        else
            secondString = "" + secondValue;
        return hourString + ":" + minuteString + ":" + secondString;
    }

    private void displayStatistic() {

        // When no photo bytes come back, the image view keeps whatever the layout gave it.
        if (showContact) {
            byte[] data = ConstantData.getContactPhotoFromNumber(getActivity(), callLogData.getNumber());
            if (data != null)
                img_photo.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        // The stored name is shown only when contact display is on and the name is non-empty;
        // otherwise the number stands in as the name.
        if (showContact && callLogData.getName() != null && callLogData.getName().length() > 0)
            txtName.setText(callLogData.getName());
        else
            txtName.setText(callLogData.getNumber());
        txtNumber.setText(callLogData.getNumber());
        txtIncoming.setText("" + incoming);
        txtoutgoing.setText("" + outgoing);
        txtMissed.setText("" + missed);


        // Only call types with a non-zero count get a label, so an empty type gets no slice; the
        // order is always incoming, outgoing, missed.
        if (incoming != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.incoming));
        }
        if (outgoing != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.outgoing));
        }
        if (missed != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.missed_call));
        }

        // Every added label matches exactly one branch, so counter ends equal to the list size.
        int counter = 0;
        for (int i = 0; i < call_data_list.size(); i++) {
            if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                counter = counter + 1;
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                counter = counter + 1;

            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                counter = counter + 1;

            }
        }
        yValues = new int[counter];
        xValues = new String[counter];
        colors = new ArrayList<>();
        // Example: incoming 2, outgoing 0, missed 1 gives labels [incoming, missed], yValues {2,
        // 1} and colors [MY_COLORS[0], MY_COLORS[2]]; with all counts zero every array is empty
        // and the chart gets no entries.
        for (int i = 0; i < call_data_list.size(); i++) {
            if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                yValues[i] = incoming;
                xValues[i] = getActivity().getResources().getString(R.string.incoming);
                colors.add(MY_COLORS[0]);

            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                yValues[i] = outgoing;
                xValues[i] = getActivity().getResources().getString(R.string.outgoing);
                colors.add(MY_COLORS[1]);
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                yValues[i] = missed;
                xValues[i] = getActivity().getResources().getString(R.string.missed_call);
                colors.add(MY_COLORS[2]);
            }
        }


        // totalCalls counts only incoming, outgoing and missed or rejected calls.
        txtTotalCalls.setText("" + totalCalls);

    }


    /**
     * Builds the pie from the arrays filled by displayStatistic; mChart must already be assigned
     * from the layout before this is called.
     */
    public void setDataForPieChart() {

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        for (int i = 0; i < yValues.length; i++)
            yVals1.add(new Entry(yValues[i], i));

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < xValues.length; i++)
            xVals.add(xValues[i]);

        // create pie data set
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        // The colors list is in slice order, so each slice gets the color chosen for its call
        // type.
        dataSet.setColors(colors);
        // create pie data object
        PieData data = new PieData(xVals, dataSet);
        // Slice values are call counts, so they are printed as whole numbers.
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);
        // Forces a redraw so the new data appears at once.
        mChart.invalidate();
        mChart.setDescription("");

        Legend mLegend = mChart.getLegend();
        // The legend sits below the chart, centered, listing the same labels as the slices.
        mLegend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

        mLegend.setXEntrySpace(7f);
        mLegend.setYEntrySpace(5f);

    }

    /**
     * Formats slice values with no decimals and thousands grouping, e.g. 1234 prints as "1,234"
     * where the locale groups with commas, and 0 prints as "0" because the last digit is
     * mandatory.
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "" + mFormat.format(value);
        }
    }
}
