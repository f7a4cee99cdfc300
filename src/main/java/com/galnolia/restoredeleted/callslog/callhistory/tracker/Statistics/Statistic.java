/*
 * Shows call-log statistics as text counts, talk times and a pie chart, and rebuilds them each
 * time the fragment resumes or becomes visible in a pager. onResume builds a list of CallLogData
 * in one of two ways: it reads the whole system call log, or it takes a JSON list saved in
 * SharedPreferences and adds only the calls newer than a stored date. It then counts incoming,
 * outgoing and missed entries, sums incoming and outgoing seconds into "HHh MMm SSs" strings, and
 * writes them to the text views. displayStatistic turns the nonzero counts into matching label,
 * value and color arrays, which setDataForPieChart hands to the MPAndroidChart pie chart. The
 * views looked up in onCreateView must exist before onResume writes to them.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker.Statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.CallNoteService;
import com.galnolia.restoredeleted.callslog.callhistory.tracker.R;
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

public class Statistic extends Fragment {
    /**
     * Color for each category by index: 0 incoming, 1 outgoing, 2 missed. displayStatistic picks
     * by category, not by slice position, so a category keeps its color even when another category
     * has no slice.
     */
    public static final int[] MY_COLORS = {
            Color.argb(255, 0, 114, 187),
            Color.argb(255, 0, 170, 161),
            Color.argb(255, 194, 91, 86)
    };

    private PieChart mChart;
    private ActionBar actionBar;
    /**
     * Every parsed call entry. onResume replaces this list on each pass, so it holds only the
     * current pass's data.
     */
    private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>();
    private ArrayList<CallLogData> incomingCallLogDatas, outgoingCallLogDatas, missedCallLogDatas, callLogDatasToShow;
    private SharedPreferences preferences;
    private String lastCallDate;

    private CallLogData callLogData;
    private TextView txttotal_statiastic, txtMissed_statiastic, txtoutgoing_statiastic, txtincoming_statiastic, txttotalhour_incoming, txttotalhour_outgoing;
    /**
     * Holds the running sum of incoming seconds during the count loop. After the loop it is
     * overwritten with the leftover seconds (0 to 59), so onResume must zero it before each pass.
     */
    private long secondValue_in = 0;
    private long minuteValue_in = 0;
    private long hourValue_in = 0;
    private long secondValue_out = 0;
    private long minuteValue_out = 0;
    private long hourValue_out = 0;
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    /**
     * Slice values. The same index is used in xValues and colors, and displayStatistic resizes all
     * three to the number of categories that have calls.
     */
    private int yValues[] = new int[3];
    /**
     * Labels of categories with at least one call, always in the order incoming, outgoing, missed.
     */
    private ArrayList<String> call_data_list = new ArrayList<>();
    private String xValues[] = new String[3];
    /**
     * Per-type counts that feed the chart. onResume resets them, because it can run many times for
     * one fragment instance.
     */
    private int incoming = 0, outgoing = 0, missed = 0;
    private int totalCalls = 0;
    private long totalDuration = 0;

    public Statistic() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These lookups must happen before onResume fills the statistics, since onResume writes
        // straight to these views and the chart.
        View v = inflater.inflate(R.layout.fragment_statistic, container, false);

        txttotal_statiastic = v.findViewById(R.id.txttotal_statiastic);
        txtMissed_statiastic = v.findViewById(R.id.txtMissed_statiastic);
        txtoutgoing_statiastic = v.findViewById(R.id.txtoutgoing_statiastic);
        txtincoming_statiastic = v.findViewById(R.id.txtincoming_statiastic);
        txttotalhour_incoming = v.findViewById(R.id.txttotalhour_incoming);
        txttotalhour_outgoing = v.findViewById(R.id.txttotalhour_outgoing);
        mChart = v.findViewById(R.id.chartnew);

        // getActionBar casts the host to AppCompatActivity, so the title is set only when the host
        // is one.
        actionBar = getActionBar();
        actionBar.setTitle(R.string.Statistic);

        return v;
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Showing the page re-runs onResume so the statistics refresh whenever the fragment is
        // swiped into view. Hiding it only passes the hint to super.
        if (isVisibleToUser) {
            onResume();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        incoming = 0;
        outgoing = 0;
        missed = 0;

        secondValue_in = 0;
        minuteValue_in = 0;
        hourValue_in = 0;
        secondValue_out = 0;
        minuteValue_out = 0;
        hourValue_out = 0;

        try {
            // LastCallLogDate holds a call-log DATE value (milliseconds) as a string, and
            // logDetailsArray holds an earlier list as JSON. Statistic only reads these keys.
            preferences = getActivity().getSharedPreferences("CallLogPreference", Context.MODE_PRIVATE);
            lastCallDate = preferences.getString("LastCallLogDate", null);
            String[] projection = new String[]{
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.TYPE
            };
            Uri CallLogURI = CallLog.Calls.CONTENT_URI;

            // With no stored date the whole log is read in the provider's default order, newest
            // first, and getColumnData appends rows in that order.
            if (lastCallDate == null) {
                // The whole log is read again, so drop entries from an earlier pass
                callLogDatas = new ArrayList<CallLogData>();
                Cursor managedCursor = getActivity().getContentResolver().query(CallLogURI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                getColumnData(managedCursor);
            } else {
                try {
                    Gson gson = new Gson();
                    Type testType = new TypeToken<ArrayList<CallLogData>>() {
                    }.getType();
                    // If the JSON is missing, empty or fails to parse, the list holds only the
                    // newer calls, not an earlier pass's entries.
                    callLogDatas = new ArrayList<CallLogData>();
                    String out = preferences.getString("logDetailsArray", null);
                    if (out != null && out.length() > 0) {
                        // The TypeToken lets Gson build a typed ArrayList<CallLogData> rather than
                        // a list of generic maps.
                        callLogDatas = gson.fromJson(out, testType);
                    }
                } catch (Exception e) {

                }

                // A non-numeric stored date throws here. The outer catch then skips the query, and
                // the list keeps only the JSON entries.
                long lastDate = Long.parseLong(lastCallDate);
                String mSelectionClause = CallLog.Calls.DATE + " > ?";
                String[] mSelectionArgs = {String.valueOf(lastDate)};

                // Ascending order matters. Because the list already has entries, getColumnData
                // inserts each row at index 0, so the newest row ends up first. Example: stored
                // [C3, C2, C1] plus new rows C4, C5 gives [C5, C4, C3, C2, C1].
                Cursor mCallCursor = getActivity().getContentResolver().query(CallLogURI, projection, mSelectionClause, mSelectionArgs, CallLog.Calls.DATE + " ASC");

                getColumnData(mCallCursor);
            }
        } catch (Exception e) {

        }

        // With an empty list nothing below runs, and the views and chart keep what they last
        // showed.
        if (callLogDatas.size() > 0) {
            call_data_list = new ArrayList<String>();
            incomingCallLogDatas = new ArrayList<CallLogData>();
            outgoingCallLogDatas = new ArrayList<CallLogData>();
            missedCallLogDatas = new ArrayList<CallLogData>();
            totalDuration = 0;

            // The local counters drive the text views and the fields drive the chart; both reach
            // the same values. Only the three listed TYPE values are counted, so any other type is
            // left out of every count and the total.
            int incoming_ = 0, outgoing_ = 0, missed_ = 0;
            for (int i = 0; i < callLogDatas.size(); i++) {
                callLogData = callLogDatas.get(i);
                if (callLogData.getType() == CallLog.Calls.INCOMING_TYPE) {
                    incomingCallLogDatas.add(callLogData);
                    incoming++;
                    incoming_++;
                    // Set on each match, so the view ends at the final count. A type with no calls
                    // in this pass leaves its view's text unchanged.
                    txtincoming_statiastic.setText(incoming_ + "");

                    secondValue_in = secondValue_in + Long.parseLong(callLogData.getDuration());
                } else if (callLogData.getType() == CallLog.Calls.OUTGOING_TYPE) {
                    outgoing_++;
                    txtoutgoing_statiastic.setText(outgoing_ + "");

                    // Only incoming and outgoing durations are summed; missed calls add no time.
                    secondValue_out = secondValue_out + Long.parseLong(callLogData.getDuration());

                    outgoingCallLogDatas.add(callLogData);
                    outgoing++;
                } else if (callLogData.getType() == CallLog.Calls.MISSED_TYPE) {
                    missed_++;
                    txtMissed_statiastic.setText(missed_ + "");

                    missedCallLogDatas.add(callLogData);
                    missed++;
                }

                int total = incoming_ + outgoing_ + missed_;
                txttotal_statiastic.setText(total + "");
            }
            // Splits total seconds with integer division. Example: 3725 s gives 3725/3600 = 1 h,
            // (3725 % 3600)/60 = 125/60 = 2 m and 3725 % 60 = 5 s, shown as "01h 02m 05s". Values
            // below 10 get a leading zero, and hours above 99 print all their digits.
            hourValue_in = secondValue_in / 3600;
            minuteValue_in = (secondValue_in % 3600) / 60;
            secondValue_in = secondValue_in % 60;
            String hourString = hourValue_in < 10 ? "0" + hourValue_in : hourValue_in + "";
            String minuteString = minuteValue_in < 10 ? "0" + minuteValue_in : minuteValue_in + "";
            String secondString = secondValue_in < 10 ? "0" + secondValue_in : secondValue_in + "";
            String duration_incom = hourString + "h " + minuteString + "m " + secondString + "s";
            txttotalhour_incoming.setText(duration_incom + "");

            hourValue_out = secondValue_out / 3600;
            minuteValue_out = (secondValue_out % 3600) / 60;
            secondValue_out = secondValue_out % 60;
            String hourString_out = hourValue_out < 10 ? "0" + hourValue_out : hourValue_out + "";
            String minuteString_out = minuteValue_out < 10 ? "0" + minuteValue_out : minuteValue_out + "";
            String secondString_out = secondValue_out < 10 ? "0" + secondValue_out : secondValue_out + "";
            String duration_out = hourString_out + "h " + minuteString_out + "m " + secondString_out + "s";
            txttotalhour_outgoing.setText(duration_out + "");

            totalCalls = incoming + outgoing + missed;

            // Must run before setDataForPieChart, which reads the yValues, xValues and colors that
            // this call builds.
            displayStatistic();
            mChart.setRotationEnabled(true);
            mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                }

                @Override
                public void onNothingSelected() {
                }
            });

            //Setting Data for charts
            setDataForPieChart();
        }
        super.onResume();
    }

    private void displayStatistic() {
        // Only categories with calls get a label, so no zero-sized slice is drawn. call_data_list
        // was recreated in onResume, so labels do not pile up across passes.
        if (incoming != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.incoming));
        }
        if (outgoing != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.outgoing));
        }
        if (missed != 0) {
            call_data_list.add(getActivity().getResources().getString(R.string.missed_call));
        }

        // Counts the labels that match one of the three strings. With three distinct label strings
        // this equals the list size, and it sets the size of the arrays.
        int counter = 0;
        for (int i = 0; i < call_data_list.size(); i++) {
            if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.incoming))) {
                counter++;
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.outgoing))) {
                counter++;
            } else if (call_data_list.get(i).equalsIgnoreCase(getActivity().getResources().getString(R.string.missed_call))) {
                counter++;
            }
        }

        yValues = new int[counter];
        xValues = new String[counter];
        colors = new ArrayList<Integer>();

        // The index i in call_data_list is also the slice index. Example: incoming 5, outgoing 0,
        // missed 2 gives labels [incoming, missed], yValues {5, 2} and colors {MY_COLORS[0],
        // MY_COLORS[2]}.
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
    }

    public void setDataForPieChart() {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        // Each Entry carries its value and an x-index, and PieData(xVals, dataSet) pairs that
        // index with the label at the same position in xVals.
        for (int i = 0; i < yValues.length; i++)
            yVals1.add(new Entry(yValues[i], i));

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < xValues.length; i++)
            xVals.add(xValues[i]);

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        // Sets the gap between slices and how far a selected slice moves outward.
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // The colors list has the same order as the entries, so each slice gets its category's
        // color.
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);
        mChart.invalidate();
        mChart.setDescription("");

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);
    }

    //To get data from cursor
    private void getColumnData(Cursor cur) {
        // Turns each cursor row into a CallLogData and adds it to callLogDatas. The finally block
        // closes the cursor whether reading finishes or throws.
        try {
            if (cur.moveToFirst()) {
                String name;
                String number;
                long date;
                String duration;
                int type;
                int nameColumn = cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberColumn = cur.getColumnIndex(CallLog.Calls.NUMBER);
                int dateColumn = cur.getColumnIndex(CallLog.Calls.DATE);
                int durationColumn = cur.getColumnIndex(CallLog.Calls.DURATION);
                int typeColumn = cur.getColumnIndex(CallLog.Calls.TYPE);
                boolean index0Flag = false;

                // A list that already has entries, from the JSON in the incremental path, gets new
                // rows at the front. An empty list gets rows appended in cursor order, which is
                // newest first on the full read but oldest first on the ascending incremental
                // query.
                if (callLogDatas == null || callLogDatas.size() == 0) {
                    callLogDatas = new ArrayList<CallLogData>();
                } else {
                    index0Flag = true;
                }

                System.out.println("Reading Call Details: ");
                do {
                    name = cur.getString(nameColumn);
                    number = cur.getString(numberColumn);
                    date = cur.getLong(dateColumn);
                    duration = cur.getString(durationColumn);
                    type = cur.getInt(typeColumn);

                    callLogData = new CallLogData();
                    // From Android 6.0 (M) on, the name comes from a lookup by number through
                    // CallNoteService.getContactName instead of the CACHED_NAME column.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        callLogData.setName(CallNoteService.getContactName(getActivity(), number));
                    } else {
                        callLogData.setName(name);
                    }
                    callLogData.setNumber(number);
                    callLogData.setDate(date);
                    callLogData.setDuration(duration);
                    callLogData.setType(type);
                    // Each row gets the contact URI that ConstantData finds for its number.
                    callLogData.setUri(ConstantData.getContactURIFromNumber(getActivity(), number));

                    if (index0Flag) {
                        callLogDatas.add(0, callLogData);
                    } else {
                        callLogDatas.add(callLogData);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
    }

    /**
     * This custom class formats the values for display in the app.
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            // The pattern prints whole numbers with grouping, e.g. 1234.0 as "1,234" and 0 as "0".
            // Fractions are rounded with DecimalFormat's default half-even mode.
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // The chart calls this for each slice's value label. Only the value is used; entry,
            // dataSetIndex and viewPortHandler are ignored.
            return "" + mFormat.format(value);
        }
    }

}
