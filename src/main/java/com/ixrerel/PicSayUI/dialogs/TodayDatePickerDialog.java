/*
 * DatePickerDialog with a neutral "today" button. The button moves the picker to the current date
 * and then passes the click to the dialog's own handler. On platforms below SDK 11, every title is
 * replaced with a fixed string.
 */
package com.ixrerel.PicSayUI.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.view.PlatformCompat;

import com.ixrerel.picsayfree.R;

import java.util.Calendar;

public class TodayDatePickerDialog extends DatePickerDialog {
    /**
     * The second argument is handed to the superclass constructor as the theme; the shorter
     * constructor passes 0.
     */
    public TodayDatePickerDialog(Context activity, int unused, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(activity, unused, listener, year, monthOfYear, dayOfMonth);
        setButton(BUTTON_NEUTRAL,
                activity.getString(R.string.today),
                new OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        // Uses the device's current time in the default time zone.
                        Calendar today = Calendar.getInstance();
                        today.setTimeInMillis(System.currentTimeMillis());
                        updateDate(today.get(Calendar.YEAR),
                                today.get(Calendar.MONTH),
                                today.get(Calendar.DATE));
                        // Passes the click on with the neutral button's which value, after the
                        // picker already shows today.
                        TodayDatePickerDialog.this.onClick(dialogInterface, which);
                    }
                });
    }
    public TodayDatePickerDialog(Context activity, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        this(activity, 0, listener, year, monthOfYear, dayOfMonth);
    }
    @Override
    public void setTitle(CharSequence title) {
        // This also overrides titles that DatePickerDialog sets itself, so on older platforms the
        // title never shows the chosen date.
        if (PlatformCompat.sdkVersion < 11) {
            title = getContext().getString(R.string.set_custom_date);
        }
        super.setTitle(title);
    }
}
