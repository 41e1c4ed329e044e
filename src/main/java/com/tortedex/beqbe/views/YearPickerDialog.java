/*
 * Shows a scrolling list of years, newest first, in an alert dialog and reports the tapped year to
 * the host activity. onAttach casts the host to YearPickerListener. onCreate builds the year list
 * once and gives it to a YearAdapter. onCreateDialog inflates the picker layout, attaches that
 * adapter and a touch listener, and dismisses the dialog after the first pick.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.YearAdapter;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.decorations.DividerItemDecoration;
import com.tortedex.beqbe.itemtouch.PositionTouchListener;

import java.util.Calendar;

public class YearPickerDialog extends DialogFragment {

    private YearAdapter yearsAdapter;

    /**
     * Builds 101 years counting down from the current one. If the current year is Y, the array
     * holds Y, Y-1 and so on down to Y-100, with Y at index 0.
     */
    private int[] buildYears() {

        Calendar cal = Calendar.getInstance();
        int[] years = new int[101];
        int currentYear = cal.get(Calendar.YEAR);
        // Subtracting 100 through Calendar gives the stop value. The loop runs while the
        // count-down year is at least that value, which fills exactly the 101 slots.
        cal.add(Calendar.YEAR, -100);
        int earliestYear = cal.get(Calendar.YEAR);
        int index = 0;

        while (currentYear >= earliestYear) {
            years[index] = currentYear;
            currentYear--;
            index++;
        }
        return years;
    }

    public static YearPickerDialog newInstance() {
        YearPickerDialog dialog = new YearPickerDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (YearPickerListener) context;

        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog in the fragment lifecycle, so the adapter already
        // exists when the list is attached to it.
        yearsAdapter = new YearAdapter(buildYears());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_year_picker, null);
        // Using RecyclerView.
        RecyclerView recyclerView = view.findViewById(R.id.yearRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(yearsAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        // Using RecyclerView Touch event
        recyclerView.addOnItemTouchListener(new PositionTouchListener(getActivity(), new PositionTouchListener.PositionSelectListener() {
            @Override
            public void onPositionSelected(int year) {
                // The value the touch listener reports is passed straight to the host, and the
                // dialog closes after a single pick.
                listener.onYearPicked(year);
                dismiss();
            }
        }));

        builder.setView(view);

        return builder.create();
    }

    interface YearPickerListener {
        void onYearPicked(int year);
    }

    YearPickerListener listener;
}
