/*
 * Opens a date picker for one TextView when the field gains focus or is clicked, then writes the
 * chosen date back into it. The picker starts at the date parsed from the field's current text
 * using Settings.DATE_VIEW, or at today if parsing fails. Selection is limited to the span from
 * ten years ago up to now.
 */
package ru.obvevia.checker;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateSetter implements View.OnFocusChangeListener, DatePickerDialog.OnDateSetListener, 
			View.OnClickListener {
	
	private DatePickerDialog tpd;
	private TextView field;
	private Context mContext;
	
	public DateSetter(Context context, TextView text) {
		mContext = context;
		field = text;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// An empty or unparseable field leaves c at the current moment, so the picker opens on
			// today.
			Calendar c = setDefaultDate(field.getText().toString(), Settings.DATE_VIEW);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			Calendar cc = Calendar.getInstance();
			long maxDate = cc.getTimeInMillis();
			// minDate is exactly ten years before now, and maxDate is now.
			cc.add(Calendar.YEAR, -10);
			long minDate = cc.getTimeInMillis();
			tpd = new DatePickerDialog(mContext, this, year, month, day);
			tpd.getDatePicker().setMinDate(minDate);
			tpd.getDatePicker().setMaxDate(maxDate);
			tpd.show();
		} else {
			// Losing focus closes the dialog that the last focus gain opened.
			tpd.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		Calendar c = setDefaultDate(field.getText().toString(), Settings.DATE_VIEW);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar cc = Calendar.getInstance();
		long maxDate = cc.getTimeInMillis();
		cc.add(Calendar.YEAR, -10);
		long minDate = cc.getTimeInMillis();
		tpd = new DatePickerDialog(mContext, this, year, month, day);
		tpd.getDatePicker().setMinDate(minDate);
		tpd.getDatePicker().setMaxDate(maxDate);
		tpd.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String day,month;
        if (dayOfMonth < 10) {
          day = "0" + dayOfMonth;
        } else {
          day = dayOfMonth + "";
        }
        // monthOfYear is zero-based. With day 5 and monthOfYear 2, the field gets "05.03."
        // followed by the year.
        if ((monthOfYear + 1) < 10) {
            month = "0" + (monthOfYear + 1);
          } else {
            month = "" + (monthOfYear + 1);
          }
        field.setText(day + "." + month + "." + year);
	}
	
	@SuppressLint("SimpleDateFormat")
	private Calendar setDefaultDate(String dateText, String formatText) {
		Calendar outDate = Calendar.getInstance();
		try {
			SimpleDateFormat sdfIn = new SimpleDateFormat(formatText);
			outDate.setTime(sdfIn.parse(dateText));
		} catch (Exception e) {
			// On failure outDate keeps the time set by Calendar.getInstance(), which is the
			// current moment.
			e.printStackTrace();
		}
		return outDate;
	}

}
