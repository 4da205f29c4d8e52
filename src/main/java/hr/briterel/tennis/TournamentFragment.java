/*
 * Builds the tournament menu: it shows the stored coin balance and sets one of five tournament
 * buttons per slot, and it runs an in-app coin purchase. The button state for slot i comes from
 * the object saved in file "tournament_" + i, compared against the coin price for that slot.
 * Tapping the coin icon opens BuyCoinsDialog and starts an inventory query. The query listener
 * then fills the dialog's price labels and hooks each one to initiateBuy. A finished purchase goes
 * to consumeCoins, which credits the coins through updateCoins, redraws the buttons with
 * updateTournamentEntry and closes the dialog.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hr.briterel.tennis.billing.IabHelper;
import hr.briterel.tennis.billing.IabResult;
import hr.briterel.tennis.billing.Inventory;
import hr.briterel.tennis.billing.Purchase;
import hr.briterel.tennis.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TournamentFragment extends BaseFragment {

	/**
	 * Root of the inflated menu layout; updateCoins and updateTournamentEntry look up their views
	 * in it, so onCreateView must set it before calling them.
	 */
	private View view;
	private Typeface tf;

	/**
	 * Label and button ids that only need the custom font, applied once in onCreateView.
	 */
	private static int[] staticTexts = { R.id.tournament_name_1,
			R.id.tournament_name_2, R.id.tournament_name_3,
			R.id.tournament_name_4, R.id.tournament_name_5, R.id.tournament_1,
			R.id.tournament_2, R.id.tournament_3, R.id.tournament_4,
			R.id.tournament_5, R.id.tournament_1_entry_cost,
			R.id.tournament_2_entry_cost, R.id.tournament_3_entry_cost,
			R.id.tournament_4_entry_cost, R.id.tournament_5_entry_cost,
			R.id.tournament_1_reward, R.id.tournament_2_reward,
			R.id.tournament_3_reward, R.id.tournament_4_reward,
			R.id.tournament_5_reward };

	/**
	 * Host activity, set in onCreateView; supplies preferences, the billing helper, the player
	 * name and the shared tournament state.
	 */
	MainActivity ack;
	protected BuyCoinsDialog nd;
	/**
	 * Set by BuyCoinsDialog.onCreateDialog and read later by the inventory query listener when it
	 * fills in prices, so the dialog must be created before those prices are written.
	 */
	private View dialogView;
	/**
	 * Created when the coin icon is tapped and dismissed by the query listener on both success and
	 * failure.
	 */
	private ProgressDialog progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ack = (MainActivity) getActivity();

		SharedPreferences settings = ack.getSharedPreferences(
				Common.PREFS_NAME, 0);
		final int availableCoins = settings.getInt("availableCoins", 0);

		view = inflater.inflate(R.layout.tournament_menu, container, false);
		tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");

		Button backBtn = (Button) view.findViewById(R.id.back_button);
		backBtn.setTypeface(tf);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).changeToFragment(new SinglePlayerFragment(),true, "single");
			}
		});

		// Passing sum=false writes the stored balance back unchanged, so this call only shows the
		// current count in the coin label.
		updateCoins(availableCoins, false);

		// apply the custom font to all static labels
		for (int id : staticTexts) {
			TextView tw = (TextView) view.findViewById(id);
			tw.setTypeface(tf);
		}

		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				// On failure the price labels are left unset, but the spinner is still closed so
				// the screen is not blocked.
				if (result.isFailure()) {
					progress.dismiss();
				} else {
					// Each SKU is filled in only if the store returned details for it, so a
					// missing product leaves its label without a price or a click handler.
					SkuDetails skuDet = inventory.getSkuDetails("100_coins");
					if (skuDet != null) {
						Log.d(Common.TAG, "Evo: " + skuDet.getDescription());
						String coinPrice = skuDet.getPrice();

						TextView priceTw = (TextView) dialogView
								.findViewById(R.id.tournament_hundred_coins_price);
						priceTw.setTypeface(tf);
						priceTw.setText(coinPrice);
						priceTw.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								initiateBuy("100_coins");
							}
						});
					}
					SkuDetails skuDetTwo = inventory.getSkuDetails("200_coins");
					if (skuDetTwo != null) {
						Log.d(Common.TAG, "Evo: " + skuDetTwo.getDescription());
						String coinPrice = skuDetTwo.getPrice();

						TextView priceTw = (TextView) dialogView
								.findViewById(R.id.tournament_two_hundred_coins_price);
						priceTw.setTypeface(tf);
						priceTw.setText(coinPrice);
						priceTw.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								initiateBuy("200_coins");
							}
						});
					}

					SkuDetails skuDetFive = inventory.getSkuDetails("500_coins");
					if (skuDetFive != null) {
						Log.d(Common.TAG, "Evo: " + skuDetFive.getDescription());
						String coinPrice = skuDetFive.getPrice();

						TextView priceTw = (TextView) dialogView
								.findViewById(R.id.tournament_five_hundred_coins_price);
						priceTw.setTypeface(tf);
						priceTw.setText(coinPrice);
						priceTw.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								initiateBuy("500_coins");
							}
						});
					}
					progress.dismiss();
				}
			}
		};

		ImageView coin_buy = (ImageView) view.findViewById(R.id.coin_buy);

		coin_buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nd = new BuyCoinsDialog();
				nd.show(ack.getFragmentManager(), "buycoinsdialog");
				List<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.add("100_coins");
				additionalSkuList.add("200_coins");
				additionalSkuList.add("500_coins");
				// The query is asked for the three coin SKUs so that their localized prices come
				// back in the inventory.
				ack.mHelper.queryInventoryAsync(true, additionalSkuList,
						mQueryFinishedListener);
				progress = ProgressDialog
						.show(ack,
								ack.getText(R.string.please_wait),
								ack.getText(R.string.loading),
								true);
			}
		});

		updateTournamentEntry();

		return view;
	}

	@SuppressLint("ValidFragment")
	public class BuyCoinsDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			LayoutInflater inflater = getActivity().getLayoutInflater();
			dialogView = inflater.inflate(R.layout.dialog_buy_tour_coins, null);

			TextView tw1 = (TextView) dialogView
					.findViewById(R.id.tournament_hundred_coins_price_text);
			tw1.setTypeface(tf);

			TextView tw2 = (TextView) dialogView
					.findViewById(R.id.tournament_two_hundred_coins_price_text);
			tw2.setTypeface(tf);
			
			TextView tw3 = (TextView) dialogView
					.findViewById(R.id.tournament_five_hundred_coins_price_text);
			tw3.setTypeface(tf);

			Button quitBtn = (Button) dialogView
					.findViewById(R.id.buy_coins_ok);
			quitBtn.setTypeface(tf);

			quitBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BuyCoinsDialog.this.getDialog().cancel();
				}
			});

			Dialog dialog = new Dialog(getActivity(),
					R.style.alertDialogCustom);
			dialog.setContentView(dialogView);

			// With both cancel paths turned off, the OK button (or the cancel after a successful
			// consume) is the only way to close the dialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			// Relies on the custom dialog style providing the platform title view.
			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.buy_coins);
			titleTv.setTypeface(tf);

			return dialog;
		}
	}

	/**
	 * Decides each slot's text, background and click action from its saved tournament and the
	 * current balance. A saved tournament takes priority over price. Won shows a disabled-looking
	 * button that still opens the tournament, finished shows try-again, and any other saved state
	 * shows continue. With no save, for example 150 coins against a price of 200, the slot shows
	 * win-more-coins and gets no new listener. Common.getTournamentPrices must hold keys 1 to 5,
	 * because the price is unboxed only in the no-save branches.
	 */
	private void updateTournamentEntry() {
		SharedPreferences settings = ack.getSharedPreferences(
				Common.PREFS_NAME, 0);
		final int availableCoins = settings.getInt("availableCoins", 0);

		Map<Integer, Integer> map = getTournamentButtons();
		Map<Integer, Integer> priceMap = Common.getTournamentPrices();

		for (int i = 1; i <= 5; i++) {
			Integer id = map.get(i);
			Integer tournamentPrice = priceMap.get(i);

			final TextView tw = (TextView) view.findViewById(id);
			tw.setTypeface(tf);
			final CurrentTournamentData ctd = (CurrentTournamentData) LocalPersistance
					.readObjectFromFile(ack, "tournament_" + i);
			if (ctd != null) {
				if (ctd.won) {
					tw.setText(R.string.won);
					tw.setBackgroundResource(R.drawable.btn_tour_disabled);
					tw.setOnClickListener(new TournamentContinueOnClickListener(
							i));
					continue;
				} else if (ctd.finished) {
					tw.setText(R.string.lost_try_again);
					tw.setBackgroundResource(R.drawable.btn_tour);
					tw.setOnClickListener(new TournamentContinueOnClickListener(
							i));
					continue;
				}
			}

			if (ctd != null) {
				tw.setText(R.string.continue_play);
				tw.setBackgroundResource(R.drawable.btn_tour);
				tw.setOnClickListener(new TournamentContinueOnClickListener(i));
			} else if (availableCoins < tournamentPrice) {
				tw.setText(R.string.win_more_coins);
				tw.setBackgroundResource(R.drawable.btn_tour_disabled);
			} else if (availableCoins >= tournamentPrice) {
				tw.setText(R.string.start_tournament);
				tw.setBackgroundResource(R.drawable.btn_tour);
				tw.setOnClickListener(new TournamentStartOnClickListener(i));
			}

		}
	}

	class TournamentStartOnClickListener implements View.OnClickListener {

		int currentTour;

		TournamentStartOnClickListener(int i) {
			this.currentTour = i;
		}

		@Override
		public void onClick(View v) {
			final CurrentTournamentData ctd = new CurrentTournamentData();

			String playerName;
			// A non-empty Google username wins; otherwise the stored nickname is used, with a
			// fixed default.
			if (ack.mGoogleUsername != null && !ack.mGoogleUsername.equals("")) {
				playerName = ack.mGoogleUsername;
			} else {
				SharedPreferences settings = ack.getSharedPreferences(
						Common.PREFS_NAME, 0);
				playerName = settings.getString("nickname", "Mirko");
			}
			ctd.createNewTournament(currentTour, playerName);
			startTournament(ctd);
		}
	}

	class TournamentContinueOnClickListener implements View.OnClickListener {

		int currentTour;

		TournamentContinueOnClickListener(int i) {
			this.currentTour = i;
		}

		@Override
		public void onClick(View v) {
			Log.d(Common.TAG, "Reading file: " + currentTour);
			// The file is re-read at click time instead of reusing the object read while drawing,
			// so the latest saved state is opened.
			CurrentTournamentData ctd = (CurrentTournamentData) LocalPersistance
					.readObjectFromFile(ack, "tournament_" + currentTour);
			startTournament(ctd);
		}
	}

	/**
	 * With sum true the value is added to the stored balance, for example 120 stored + 200 = 320.
	 * With sum false it replaces the balance. The label is updated and the result is committed to
	 * preferences synchronously.
	 */
	private void updateCoins(int value, boolean sum) {
		SharedPreferences settings = ack.getSharedPreferences(
				Common.PREFS_NAME, 0);

		int availableCoins = settings.getInt("availableCoins", 0);

		if (sum) {
			availableCoins += value;
		} else {
			availableCoins = value;
		}

		TextView aCoins = (TextView) view.findViewById(R.id.coin_amount);

		aCoins.setText(String.valueOf(availableCoins));
		aCoins.setTypeface(tf);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("availableCoins", availableCoins);
		editor.commit();

	}

	private void initiateBuy(final String sku) {
		// launch the coin purchase UI flow.
		// We will be notified of completion via mPurchaseFinishedListener
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {

				// Errors other than response 7 are only reported. A success is consumed only when
				// the returned purchase is for the requested SKU.
				if (result.isFailure()) {
					// 7: item already owned, consume it
					if (result.getResponse() == 7) {
						consumeCoins(sku);
					} else {
						Toast.makeText(
								ack,
								ack.getString(R.string.error_buying) + " "
										+ result.getMessage(),
								Toast.LENGTH_LONG).show();
						Log.d(Common.TAG, "Error purchasing: " + result);
					}
				} else if (purchase.getSku().equals(sku)) {
					consumeCoins(sku);
				}
			}
		};
		ack.mHelper.launchPurchaseFlow(ack, sku, 10001,
				mPurchaseFinishedListener,
				"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
	}

	/**
	 * Consumption takes two async steps. First the inventory is queried to get the owned Purchase
	 * for the SKU. Then it is consumed, and coins are credited only when the consume succeeds.
	 */
	private void consumeCoins(final String sku) {
		final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (result.isSuccess()) {
					// coins granted for the consumed SKU
					int value = 100;
					if (sku.equals("200_coins")) {
						value = 200;
					} else if (sku.equals("500_coins")) {
						value = 500;
					}
					updateCoins(value, true);
					// Redraw the buttons so slots that were unaffordable before can now show
					// start.
					updateTournamentEntry();
					// Closes the purchase dialog held in nd, which was set when the coin icon was
					// tapped.
					nd.getDialog().cancel();
					Toast.makeText(ack, R.string.thank_you,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							ack,
							ack.getString(R.string.error_consuming) + " "
									+ result.getMessage(),
							Toast.LENGTH_LONG).show();
					Log.d(Common.TAG, "Error consuming, second: " + result);
				}
			}
		};

		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				if (result.isFailure()) {
					Toast.makeText(
							ack,
							ack.getString(R.string.error_consuming) + " "
									+ result.getMessage(),
							Toast.LENGTH_LONG).show();
					Log.d(Common.TAG, "Error consuming, first: " + result);
				} else {
					ack.mHelper.consumeAsync(inventory.getPurchase(sku),
							mConsumeFinishedListener);
				}
			}
		};

		ack.mHelper.queryInventoryAsync(mGotInventoryListener);

	}

	/**
	 * Builds a new slot-number-to-button-id map on each call; keys 1 to 5 match the loop in
	 * updateTournamentEntry.
	 */
	private static Map<Integer, Integer> getTournamentButtons() {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(1, R.id.tournament_1);
		map.put(2, R.id.tournament_2);
		map.put(3, R.id.tournament_3);
		map.put(4, R.id.tournament_4);
		map.put(5, R.id.tournament_5);
		return map;
	}

	/**
	 * Stores the tournament on the activity, saves it, and only then switches to the tournament
	 * view, so the new screen reads the data that was just saved.
	 */
	public void startTournament(CurrentTournamentData ctd) {
		ack.ctd = ctd;
		ack.saveTournamentData();
		((MainActivity) getActivity()).changeToFragment(new TournamentViewFragment(), true, "tournamentview");
	}
}
