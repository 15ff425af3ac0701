/*
 * Lets the user pick a task's start time and then its end time, using one screen in two steps. The
 * "type" query parameter chooses the step. onCreate reads the parameters and fills the selected
 * year, month, day, hour and minute. createContentView then builds the date and time pickers from
 * those fields. The picker callbacks keep the fields and the label in sync. Tapping the label
 * opens a deep link, either to this screen again as the end step or to the submit screen, and
 * passes the group, the manager flag and the chosen times along.
 */
package com.learn.touch.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/****
 * 任务创建
 */
public class ScheduleCreateFragment extends BaseFragment implements View.OnClickListener, DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {

    /**
     * The step comes from the "type" query parameter: 0 picks a start time and any other value
     * picks an end time.
     */
    private int type = 0;//0:起始, 1:结束
    /**
     * The start time in milliseconds, handed over by the start step; 0 means no start time was
     * chosen.
     */
    private long startTime = 0;
    /**
     * Holds the selected date and time; month is zero-based as in Calendar, so 0 is the first
     * month.
     */
    private int year;//年
    private int month;//月
    private int day; //日
    private int hour; //时
    private int minute; //分
    /**
     * Shows the selected time and also works as the button that moves to the next step.
     */
    private TextView timeText;
    /**
     * groupId and manager are not used on this screen; they are only carried into the next
     * screen's URI.
     */
    private long groupId;
    private int manager;

    /**
     * Collects the NumberPicker children of viewGroup. As soon as a nested LinearLayout yields any
     * pickers, that list is returned instead and pickers found earlier at this level are dropped.
     * Other ViewGroup types are not searched, and null gives an empty list.
     */
    private List<NumberPicker> findNumberPickers(ViewGroup viewGroup) {
        List<NumberPicker> npList = new ArrayList<>();
        if (viewGroup == null) return npList;

        View child;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            child = viewGroup.getChildAt(i);
            if (child instanceof NumberPicker) {
                npList.add((NumberPicker) child);
            } else if (child instanceof LinearLayout) {
                List<NumberPicker> result = findNumberPickers((ViewGroup) child);
                if (result.size() > 0) {
                    return result;
                }
            }
        }
        return npList;
    }

    private void applyPickerLayout(FrameLayout layout, boolean isDate) {
        List<NumberPicker> pickerList = findNumberPickers(layout);
        NumberPicker picker;
        LinearLayout.LayoutParams params;
        for (int j = 0; j < pickerList.size(); j++) {
            picker = pickerList.get(j);
            // Each picker gets its own new LayoutParams: 45 dp wide and wrap-content high, with 5
            // dp left and right margins for the date picker only.
            params = new LinearLayout.LayoutParams(AndroidUtils.dipToPx(45.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isDate) {
                params.setMargins(AndroidUtils.dipToPx(5.0F), 0, AndroidUtils.dipToPx(5.0F), 0);
            }
            picker.setLayoutParams(params);
        }
    }

    /**
     * In the start step this uses the current time. In the end step it uses the start time plus
     * one hour, or the current time plus one hour when there is no start. Calendar.add carries
     * over into the date, so a start of 23:30 on the last day of the year gives 00:30 on the first
     * day of the next year.
     */
    private void initDefaultTime() {
        if (type == 0) {
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = Calendar.getInstance().get(Calendar.MINUTE);
        } else {
            if (startTime == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
        }
    }

    /**
     * Adds 1 to the zero-based month before formatting, so Calendar month 0 is shown as 1.
     */
    private String formatSelectedTime() {
        return getString(R.string.schedule_time_format, year, month + 1, day, hour, minute);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The pickers are set from the fields filled in onCreate, so those fields must be set
        // before this runs.
        View contentView = inflater.inflate(R.layout.schedule_create_fragment, viewGroup, false);
        DatePicker datePicker = (DatePicker) contentView.findViewById(R.id.date_picker);
        // Blocking descendant focus stops the pickers' inner fields from taking focus.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // init sets the starting date and also registers this fragment for onDateChanged.
        datePicker.init(year, month, day, this);
        applyPickerLayout(datePicker, true);

        TimePicker timePicker = (TimePicker) contentView.findViewById(R.id.time_picker);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // hour is 0 to 23 because it comes from HOUR_OF_DAY, which matches the 24-hour view set
        // below.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(this);
        timePicker.setIs24HourView(true);
        applyPickerLayout(timePicker, false);

        timeText = (TextView) contentView.findViewById(R.id.select_time_at);
        timeText.setOnClickListener(this);
        TextView notSetText = (TextView) contentView.findViewById(R.id.select_time_no_set);
        notSetText.setOnClickListener(this);
        // The "not set" option is shown only in the start step, so the user can skip the start
        // time.
        if (type == 0) {
            timeText.setText(getString(R.string.schedule_start_time_at, formatSelectedTime()));
            notSetText.setVisibility(View.VISIBLE);
        } else {
            timeText.setText(getString(R.string.schedule_end_time_at, formatSelectedTime()));
            notSetText.setVisibility(View.GONE);
        }
        return contentView;
    }

    @Override
    public String getPageName() {
        return "schedule_create";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title follows the same step rule as the label.
        getTitleView().setText(type == 0 ? R.string.schedule_title_start_time : R.string.schedule_title_end_time);
    }

    @Override
    public void onClick(View v) {
        // In the start step, tapping the label reopens this screen as the end step with the chosen
        // start. In the end step it opens the submit screen with both times.
        if (v.getId() == R.id.select_time_at) {
            if (type == 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("groupId", groupId);
                params.put("manager", manager);
                params.put("type", 1);
                // The formatted selection is turned into a time by CommonUtils.parseTime; the end
                // step reads it back as startTime.
                params.put("start", CommonUtils.parseTime(formatSelectedTime()));
                Uri uri = buildUriWithParams("schedulecreate", params);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("groupId", groupId);
                params.put("manager", manager);
                // startTime is passed on unchanged, so it stays 0 when the start was skipped.
                params.put("start", startTime);
                params.put("end", CommonUtils.parseTime(formatSelectedTime()));
                Uri uri = buildUriWithParams("schedulesubmit", params);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.select_time_no_set) {
            // Skipping sends start 0. The end step then defaults to one hour from now, and the
            // submit dialog shows only an end time.
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", groupId);
            params.put("manager", manager);
            params.put("type", 1);
            params.put("start", 0);
            Uri uri = buildUriWithParams("schedulecreate", params);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Missing query parameters parse to 0, so without a URI this is the start step with no
        // group.
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            type = CommonUtils.parseInt(uri.getQueryParameter("type"), 0);
            startTime = CommonUtils.parseLong(uri.getQueryParameter("start"), 0L);
            groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0L);
            manager = CommonUtils.parseInt(uri.getQueryParameter("manager"), 0);
        }
        // This has to run after the parameters are read, because it depends on type and startTime.
        initDefaultTime();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear arrives zero-based and is stored as it is; formatSelectedTime adds the 1.
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        timeText.setText(getString(type == 0 ? R.string.schedule_start_time_at : R.string.schedule_end_time_at,
                formatSelectedTime()));
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
        // Only the hour and minute change here, and the label is redrawn with the same step rule
        // as in onDateChanged.
        this.hour = hourOfDay;
        this.minute = minuteOfHour;
        timeText.setText(getString(type == 0 ? R.string.schedule_start_time_at : R.string.schedule_end_time_at,
                formatSelectedTime()));
    }
}
