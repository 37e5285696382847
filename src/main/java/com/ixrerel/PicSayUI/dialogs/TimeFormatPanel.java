/*
 * Lists one time formatted with each pattern from a string-array resource, and a header button
 * opens a date picker to change the date. onContainerAttached loads the patterns, uses the current
 * time when none was set, and calls showFormatted, which fills a reused array and replaces the
 * list adapter. A chosen date keeps the time of day and formats again. Only one picker dialog is
 * tracked at a time.
 */
package com.ixrerel.PicSayUI.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;

import app.view.Graphics;
import app.view.ViewHolder;
import app.view.ProgressActivity;

import com.ixrerel.widget.LabeledButton;
import com.ixrerel.picsayfree.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatPanel extends PopupListController implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Parallel arrays of equal length made in onContainerAttached; formatted is overwritten in
     * place on each refresh.
     */
    private String[] formats, formatted;
    /**
     * Zero or negative means no time was given, and the current time is used instead.
     */
    long timeMillis;
    boolean usingNow;
    Dialog dialog;

    public TimeFormatPanel(ProgressActivity activity) {
        super(activity);
        getTransition().text = activity.getString(R.string.insert_text_time);
        ViewHolder transition = getTransition();
        View timeButton = new LabeledButton(activity,
                false,
                R.raw.time,
                0,
                Graphics.defaultTextSize);
        timeButton.setOnClickListener(this);
        transition.secondaryView = timeButton;
    }

    public TimeFormatPanel setTime(long timeMillis) {
        this.timeMillis = timeMillis;
        return this;
    }

    /**
     * Stores millis, so the next date pick starts from the shown time. Needs formats from
     * onContainerAttached, and each pattern uses the default locale.
     */
    void showFormatted(long millis) {
        timeMillis = millis;
        Date date = new Date(millis);
        String[] s = formatted;
        for (int n = 0; n < formats.length; n++) {
            s[n] = new SimpleDateFormat(formats[n]).format(date);
        }
        setListAdapter(new ArrayAdapter<String>(getDocuments().getContext(),
                R.layout.list_textitem, formatted));
    }

    @Override
    public void onContainerAttached() {
        super.onContainerAttached();
        Context context = getDocuments().getContext();
        long time = timeMillis;
        if (time <= 0) {
            if (time <= 0) {
                time = System.currentTimeMillis();
                usingNow = true;
            }
        }
        // Loaded on each attach, so patterns and output always match in length.
        formats = context.getResources().getStringArray(R.array.timeformats);
        formatted = new String[formats.length];
        showFormatted(time);
    }

    @Override
    public void onClick(View view) {
        // Returns while a picker is showing, so a second tap opens no second dialog.
        if (dialog != null) {
            if (dialog.isShowing()) {
                return;
            }
            dialog = null;
        }
        Context context = view.getContext();
        // -- show a date picker dialog --
        Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(timeMillis);
        Dialog builtDialog = new TodayDatePickerDialog(
                context,
                this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));
        builtDialog.setCanceledOnTouchOutside(true);
        dialog = builtDialog;
        builtDialog.show();
    }

    @Override public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Cleared so the button can open a new picker later.
        dialog = null;
        // -- adopt the new date, but leave the time --
        Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(timeMillis);
        // Sets only year, month and day, with month zero-based as the picker gives it; for
        // example, 14:30 on 3 May with 10 June picked becomes 14:30 on 10 June.
        cal.set(year, month, dayOfMonth);
        showFormatted(cal.getTimeInMillis());
    }
}
