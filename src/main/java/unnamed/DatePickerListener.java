/*
 * Applies the year, month and day picked in a date dialog to the owner's stored millisecond time,
 * keeping its time of day, and passes the merged time to the owner's display method.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.ixrerel.picsayfree.TextTimeDate;

import java.util.Calendar;

public class DatePickerListener
	implements DatePickerDialog.OnDateSetListener
{
	final TextTimeDate owner;

	public DatePickerListener(TextTimeDate owner)
	{
		this.owner = owner;
	}

	@Override
	public void onDateSet(DatePicker datePicker,int year,int month,int day)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(owner.time);
		cal.set(year, month, day);
		owner.displayTime(cal.getTimeInMillis());
	}
}
