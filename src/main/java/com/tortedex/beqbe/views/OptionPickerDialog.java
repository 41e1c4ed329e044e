/*
 * Shows a titled list of strings from an array resource and reports the tapped entry to the host
 * activity. newInstance stores the array and title resource ids in the fragment arguments, and
 * onAttach casts the host to OptionPickerListener. A tap calls the gender callback or the type
 * callback, depending on which array is shown.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;

public class OptionPickerDialog extends DialogFragment {
	OptionPickerListener listener;

	public static OptionPickerDialog newInstance(int array, int title) {
		OptionPickerDialog dialog = new OptionPickerDialog();
		Bundle args = new Bundle();
		args.putInt("int_array", array);
		args.putInt("dialog_title", title);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the listener so we can send events to the host
			listener = (OptionPickerListener) context;

		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement SexPickerListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments is used without a null check, so the dialog must be created through
		// newInstance. A missing key falls back to 0.
		final int array = getArguments().getInt("int_array", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);

		builder.setTitle(getArguments().getInt("dialog_title", 0));

		builder.setItems(array, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   Log.d("", "" + which);
						   final String[] options = getResources().getStringArray(array);
						   // Dispatch goes by the array resource id: sexos goes to onGenderPicked,
						   // tipos goes to onTypePicked, and any other array is ignored. The
						   // tapped label and its index are passed along.
						   switch (array) {
							   case R.array.sexos:
								   listener.onGenderPicked(options[which], which);
								   break;
							   case R.array.tipos:
								   listener.onTypePicked(options[which], which);
								   break;
							   default:
								   break;
						   }
					   }
				   }
		);
		return builder.create();
	}

	interface OptionPickerListener {
		void onGenderPicked(String name, int position);
		void onTypePicked(String name, int position);
	}
}
