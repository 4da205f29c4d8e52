/*
 * Builds the options screen, where each text button uses a font loaded from the app's assets and
 * opens a dialog, and the back button returns to the menu through the host activity. Two inner
 * dialog fragments are defined here. One shows about text with the device's Android ID and a link
 * button. The other edits multiplayer message strings kept in shared preferences. The host must be
 * a MainActivity, because the back handler casts to it.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

public class OptionsActivity extends  BaseFragment {

	private TextView startBtDev;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.options_menu, container, false);

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GROBOLD.ttf");

		Button backBtn = (Button) view.findViewById(R.id.back_button);
		backBtn.setTypeface(tf);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).changeToFragment(new MenuFragment(),true,"menu");
			}
		});


		startBtDev = (TextView)view.findViewById(R.id.btdevices);
		startBtDev.setTypeface(tf);
		startBtDev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The device list dialog is told it was opened from options and is given this
				// fragment as its second argument.
				new DeviceListActivity(Common.CALLED_FROM_OPTIONS, OptionsActivity.this).show(ft, "dialog");
			}
		});


		TextView generaloptions = (TextView) view.findViewById(R.id.generaloptions);
		generaloptions.setTypeface(tf);
		generaloptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GeneralOptionsDialog nd = new GeneralOptionsDialog();
				nd.show(getFragmentManager(), "generaloptionsdialog");
			}
		});

		TextView mpmessages = (TextView) view.findViewById(R.id.mpmessages);
		mpmessages.setTypeface(tf);
		mpmessages.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MpMessagesDialog mpDg = new MpMessagesDialog();
				mpDg.show(getFragmentManager(), "mpmessagesdialog");
			}
		});

		TextView aboutTv = (TextView) view.findViewById(R.id.about_game);
		aboutTv.setTypeface(tf);
		aboutTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutDialog abDg = new AboutDialog();
				abDg.show(getFragmentManager(), "aboutdialog");
			}
		});

		return view;
	}

	/**
	 * Dialog on a custom style that holds the about text, an OK button that cancels it and a
	 * button that opens a web page through an ACTION_VIEW intent.
	 */
	@SuppressLint("ValidFragment")
	public class AboutDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GROBOLD.ttf");

			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
			// Settings.Secure.ANDROID_ID is read through the content resolver and appended to the
			// shown HTML.
			String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
			TextView aboutTw = (TextView) view.findViewById(R.id.about_text);
			aboutTw.setTypeface(tf);
			aboutTw.setText(Html.fromHtml("Game developed by <b>Sample Studio Ltd.</b><br><b>Developers:</b><br>"
					+ "Alex Example: GUI<br>"
					+ "Sam Example: Game Engine<br>"
					+ "Robin Example: Design & Art<br>"
					+ "AndroidID: " + androidId));

			Button btn1 = (Button) view.findViewById(R.id.about_ok);
			btn1.setTypeface(tf);
			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getDialog().cancel();
				}
			});

			Button btn2 = (Button) view.findViewById(R.id.about_visit_web);
			btn2.setTypeface(tf);
			btn2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game-page.example/"));
					startActivity(browserIntent);
				}
			});

			Dialog dialog = new Dialog(getActivity(),R.style.alertDialogCustom);
			dialog.setContentView(view);

			// The title is set on the window's built-in title view, found by android.R.id.title,
			// and not on the inflated layout.
			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.about_game);
			titleTv.setTypeface(tf);

			return dialog;			
		}
	}

	/**
	 * Editor for the multiplayer messages: each key from Common.getMPMessages() is matched by
	 * resource name to an EditText and an intro TextView in the layout, and its text is saved back
	 * to preferences under that same key.
	 */
	@SuppressLint("ValidFragment")
	public class MpMessagesDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GROBOLD.ttf");

			final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_messages, null);
			final SharedPreferences settings = getActivity().getSharedPreferences(Common.PREFS_NAME, 0);
			final Resources r = getActivity().getResources();
			final Map<String, Integer> map = Common.getMPMessages();
			for (Map.Entry<String, Integer> entry : map.entrySet()) {
				String key = entry.getKey();
				// Ids are resolved by name at runtime, so the layout must hold key_set and
				// key_intro views for every map key; getIdentifier returns 0 for a name it cannot
				// find.
				EditText msg = (EditText) view.findViewById(r.getIdentifier(key + "_set", "id", getActivity().getPackageName()));
				TextView txtAr = (TextView) view.findViewById(r.getIdentifier(key + "_intro", "id", getActivity().getPackageName()));
				// A value already saved under the key wins; otherwise the string resource named
				// exactly like the key is the default.
				String text = settings.getString(key,getActivity().getString(r.getIdentifier(key, "string", getActivity().getPackageName())));
				msg.setText(text);
				msg.setTypeface(tf);
				txtAr.setTypeface(tf);
			}
			Button btn1 = (Button) view.findViewById(R.id.nickname_ok);
			btn1.setTypeface(tf);
			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = settings.edit();
					// The views are looked up again by the same names instead of being kept from
					// the loop in onCreateDialog.
					for (Map.Entry<String, Integer> entry : map.entrySet()) {
						String key = entry.getKey();
						EditText msg = (EditText) view.findViewById(r.getIdentifier(key + "_set", "id", getActivity().getPackageName()));
						editor.putString(key, msg.getText().toString());
					}
					// commit writes the edits synchronously before the dialog closes, while Cancel
					// just closes it without saving.
					editor.commit();
					getDialog().cancel();
				}
			});

			Button btn2 = (Button) view.findViewById(R.id.nickname_cancel);
			btn2.setTypeface(tf);
			btn2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getDialog().cancel();
				}
			});

			Dialog dialog = new Dialog(getActivity(),R.style.alertDialogCustom);
			dialog.setContentView(view);

			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.mpmessages);
			titleTv.setTypeface(tf);

			return dialog;			
		}
	}
}
