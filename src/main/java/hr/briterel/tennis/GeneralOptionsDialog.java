/*
 * Builds a dialog that shows and edits three stored settings: whether touch play lines are shown,
 * whether manual calibration is used, and the player's nickname. The current values are read from
 * the shared preferences file named by Common.PREFS_NAME when the dialog is created. The OK button
 * writes all three back to the same keys and closes the dialog. Cancel closes it without writing,
 * so any edits are dropped.
 */
package hr.briterel.tennis;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class GeneralOptionsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The font is loaded once here and applied to every text widget in the dialog, including
        // the window title set at the end.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GROBOLD.ttf");

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The layout is inflated with no parent because it becomes the dialog's content only
        // later, through setContentView.
        final View view = inflater.inflate(R.layout.dialog_general_options, null);
        TextView tv = (TextView) view.findViewById(R.id.dialog_nickname_intro);
        tv.setTypeface(tf);
        EditText nickname = (EditText) view.findViewById(R.id.nickname);
        nickname.setTypeface(tf);

        // Mode 0 is MODE_PRIVATE. The OK handler writes to this same file with the same key
        // strings, so a key renamed in one place must be renamed in the other.
        SharedPreferences settings = getActivity().getSharedPreferences(Common.PREFS_NAME, 0);
        // If a key is missing, the defaults apply: lines are shown, manual calibration is off, and
        // a built-in nickname is used.
        boolean showTouchPlayLines = settings.getBoolean("showTouchPlayLines", true);
        boolean useManualCalibration = settings.getBoolean("useManualCalibration", false);
        String nick = settings.getString("nickname", "Mirko");
        nickname.setText(nick);

        CheckBox cb = (CheckBox) view.findViewById(R.id.show_touch_play_lines);
        cb.setTypeface(tf);
        cb.setChecked(showTouchPlayLines);

        CheckBox cb2 = (CheckBox) view.findViewById(R.id.use_manual_calibration);
        cb2.setTypeface(tf);
        cb2.setChecked(useManualCalibration);
        Button b = (Button) view.findViewById(R.id.goptions_ok);
        b.setTypeface(tf);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The widgets are looked up again through the captured root view, so the values
                // saved are the ones on screen at the moment of the click.
                CheckBox cb = (CheckBox) view.findViewById(R.id.show_touch_play_lines);
                boolean showTouchPlayLines = cb.isChecked();
                CheckBox cb2 = (CheckBox) view.findViewById(R.id.use_manual_calibration);
                boolean useManualCalibration = cb2.isChecked();
                EditText nickname = (EditText) view.findViewById(R.id.nickname);
                String nick = nickname.getText().toString();

                SharedPreferences settings = getActivity().getSharedPreferences(Common.PREFS_NAME, 0);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("showTouchPlayLines", showTouchPlayLines);
                editor.putBoolean("useManualCalibration", useManualCalibration);
                editor.putString("nickname", nick);
                // commit writes synchronously, so the new values are stored before the dialog
                // closes.
                editor.commit();
                getDialog().cancel();
            }
        });

        Button b2 = (Button) view.findViewById(R.id.goptions_cancel);
        b2.setTypeface(tf);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without touching the preferences.
                getDialog().cancel();
            }
        });
        // A plain Dialog with a custom style is used instead of a builder. Its title view is
        // therefore fetched by the platform id android.R.id.title so that its text and font can be
        // set.
        Dialog d = new Dialog(getActivity(), R.style.alertDialogCustom);
        d.setContentView(view);
        TextView tv2 = (TextView)d.findViewById(android.R.id.title);
        tv2.setText(R.string.generaloptions);
        tv2.setTypeface(tf);
        return d;
    }
}
