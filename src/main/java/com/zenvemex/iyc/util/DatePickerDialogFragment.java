package com.zenvemex.iyc.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import com.zenvemex.iyc.activity.request.NewRequestActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date picker for a datetime answer: the picked day goes into NewRequestActivity.requestTemplate
 * under the metadata code and is shown in the EditText.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Context mContext;
    private String code;
    private EditText editText;

    public DatePickerDialogFragment(Context context, String code, EditText editText) {
        this.mContext = context;
        this.code = code;
        this.editText = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        return new DatePickerDialog(mContext, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Stored as yyyy-MM-dd'T'HH:mm:ssZ at the start of the picked day, shown in the locale's long
     * date form.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Date date = new GregorianCalendar(year, month, dayOfMonth).getTime();
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        NewRequestActivity.requestTemplate.getMetadataWithCode(code).setValue(dateFormatOut.format(date));
        editText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
    }
}
