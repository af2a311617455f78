package dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker dialog that opens on one date (ms since the epoch) and allows only the range from
 * minDate to maxDate. The chosen date goes to the listener set with setOnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    /** For the framework when it recreates the dialog; the dates come back with the arguments. */
    public DatePickerFragment() {
        this(System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis());
    }

    public DatePickerFragment(long date, long minDate, long maxDate) {
        Bundle args = new Bundle();
        args.putLong("date", date);
        args.putLong("minDate", minDate);
        args.putLong("maxDate", maxDate);
        setArguments(args);
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(args.getLong("date"));
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), onDateSetListener,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(args.getLong("minDate"));
        dialog.getDatePicker().setMaxDate(args.getLong("maxDate"));
        return dialog;
    }
}
