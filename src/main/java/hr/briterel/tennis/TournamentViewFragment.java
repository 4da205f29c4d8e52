/*
 * Draws a tournament bracket screen from the activity's current tournament data. The board
 * ImageView's width is only known after layout, so a posted runnable records it, derives a 3:2
 * board height, and then calls renderAll. renderAll places the logo, player tiles or question-mark
 * placeholders, and the buttons at percentage coordinates that getX/getY turn into pixels. The
 * start button sets up a match against the current level's opponent and, when the game ends,
 * advances the tournament, saves it and reloads this fragment. A finished tournament offers a
 * restart instead, and a pending win animation is played once and its flag cleared.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TournamentViewFragment extends BaseFragment {

	MainActivity ack;
	private View mView;
	// player positions, as percentages of the board width and height
	float box1[] = { 3.95f, 4f };
	float box2[] = { 3.95f, 27f };
	float box3[] = { 3.95f, 50f };
	float box4[] = { 3.95f, 73f };
	float box5[] = { 88.02f, 4f };
	float box6[] = { 88.02f, 27f };
	float box7[] = { 88.02f, 50f };
	float box8[] = { 88.02f, 73f };
	/**
	 * Slots for player11 to player14; box21/box22 hold player21/player22, and winBox holds
	 * playerWin.
	 */
	float box11[] = { 20f, 15f};
	float box12[] = { 20f, 61.5f};
	float box13[] = { 71.875f, 15f};
	float box14[] = { 71.875f, 61.5f};
	float box21[] = { 34.0625f, 38f};
	float box22[] = { 58.02083f, 38f};
	float winBox[] = { 45.833f, 61f};
	/**
	 * Single Y percentage where the restart and back buttons sit once the tournament is finished.
	 */
	float finBox[] = {82f};

	private RelativeLayout relativeLayout;
	Typeface tf;
	private TextView backBtn;
	private CurrentTournamentData ctd;
	/**
	 * Zero until the posted runnable in onCreateView runs, so getX/getY return 0 before then.
	 */
	private float imWidth;
	private float imHeight;
	/**
	 * Used only to centre the win trophy vertically on the screen.
	 */
	private int mScreenHeight;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		ack = (MainActivity) this.getActivity();

		mView = inflater.inflate(R.layout.tournament_view,
				container, false);
		// Captured once; restartTournament replaces ack.ctd, but it also recreates this fragment,
		// so the new data gets picked up.
		ctd = ack.ctd;

		tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");

		LinearLayout ll = (LinearLayout) mView
				.findViewById(R.id.tournament_view_bg);
		BitmapDrawable background = new BitmapDrawable(
				ack.getResources(),
				returnLowerBitmap(R.drawable.tournament_board_bg_image));
		// setBackground only exists from API 16, so older devices use the deprecated setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			ll.setBackgroundDrawable(background);
		} else
			ll.setBackground(background);

		backBtn = (TextView) mView.findViewById(R.id.back_button);
		backBtn.setTypeface(tf);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).changeToFragment(
						new TournamentFragment(), true, "tournament");
			}
		});

		final ImageView iw = (ImageView) mView
				.findViewById(R.id.tournament_board);

		iw.setImageBitmap(returnLowerBitmap(R.drawable.tournament_lines));
		// the board size is only known after layout
		iw.post(new Runnable() {

			@Override
			public void run() {
				imWidth = iw.getWidth();
				// Height is two thirds of the width and is truncated to int; e.g. width 960 gives
				// height 640, so getY(50) = 320.
				imHeight = (int) (imWidth / 1.5);
				renderAll();
			}
		});

		Display display = ack.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mScreenHeight = size.y;

		return mView;
	}

	/**
	 * Each of the fourteen bracket slots gets either a player tile or a type-1 (desaturated)
	 * question mark. The winner slot is drawn only when playerWin exists; its placeholder appears
	 * only for finished tournaments.
	 */
	private void renderAll() {
		relativeLayout = (RelativeLayout) mView
				.findViewById(R.id.tournament_container);
		createTournamentLogo(ctd.tournamentId);
		if (ctd.player1 != null) {
			createPlayerImage(box1[0], box1[1], ctd.player1);
		} else {
			TextView tw1 = createQuestionMark(box1[0], box1[1], 1);
			relativeLayout.addView(tw1);
		}
		if (ctd.player2 != null) {
			createPlayerImage(box2[0], box2[1], ctd.player2);
		} else {
			TextView tw2 = createQuestionMark(box2[0], box2[1], 1);
			relativeLayout.addView(tw2);
		}
		if (ctd.player3 != null) {
			createPlayerImage(box3[0], box3[1], ctd.player3);
		} else {
			TextView tw3 = createQuestionMark(box3[0], box3[1], 1);
			relativeLayout.addView(tw3);
		}
		if (ctd.player4 != null) {
			createPlayerImage(box4[0], box4[1], ctd.player4);
		} else {
			TextView tw4 = createQuestionMark(box4[0], box4[1], 1);
			relativeLayout.addView(tw4);
		}
		if (ctd.player5 != null) {
			createPlayerImage(box5[0], box5[1], ctd.player5);
		} else {
			TextView tw5 = createQuestionMark(box5[0], box5[1], 1);
			relativeLayout.addView(tw5);
		}
		if (ctd.player6 != null) {
			createPlayerImage(box6[0], box6[1], ctd.player6);
		} else {
			TextView tw6 = createQuestionMark(box6[0], box6[1], 1);
			relativeLayout.addView(tw6);
		}
		if (ctd.player7 != null) {
			createPlayerImage(box7[0], box7[1], ctd.player7);
		} else {
			TextView tw7 = createQuestionMark(box7[0], box7[1], 1);
			relativeLayout.addView(tw7);
		}
		if (ctd.player8 != null) {
			createPlayerImage(box8[0], box8[1], ctd.player8);
		} else {
			TextView tw8 = createQuestionMark(box8[0], box8[1], 1);
			relativeLayout.addView(tw8);
		}
		if (ctd.player11 != null) {
			createPlayerImage(box11[0], box11[1], ctd.player11);
		} else {
			TextView tw11 = createQuestionMark(box11[0], box11[1], 1);
			relativeLayout.addView(tw11);
		}
		if (ctd.player12 != null) {
			createPlayerImage(box12[0], box12[1], ctd.player12);
		} else {
			TextView tw12 = createQuestionMark(box12[0], box12[1], 1);
			relativeLayout.addView(tw12);
		}
		if (ctd.player13 != null) {
			createPlayerImage(box13[0], box13[1], ctd.player13);
		} else {
			TextView tw13 = createQuestionMark(box13[0], box13[1], 1);
			relativeLayout.addView(tw13);
		}
		if (ctd.player14 != null) {
			createPlayerImage(box14[0], box14[1], ctd.player14);
		} else {
			TextView tw14 = createQuestionMark(box14[0], box14[1], 1);
			relativeLayout.addView(tw14);
		}
		if (ctd.player21 != null) {
			createPlayerImage(box21[0], box21[1], ctd.player21);
		} else {
			TextView tw21 = createQuestionMark(box21[0], box21[1], 1);
			relativeLayout.addView(tw21);
		}
		if (ctd.player22 != null) {
			createPlayerImage(box22[0], box22[1], ctd.player22);
		} else {
			TextView tw22 = createQuestionMark(box22[0], box22[1], 1);
			relativeLayout.addView(tw22);
		}
		if (ctd.playerWin != null) {
			createPlayerImage(winBox[0], winBox[1], ctd.playerWin);
		}

		final TextView startMatch = (TextView) mView
				.findViewById(R.id.start_tournament_match);
		startMatch.setTypeface(tf);
		if (ctd.finished) {
			startMatch.setText(R.string.restart_tournament);
			// Positioning is deferred because the button's width changes with the new text and is
			// only measured after layout. The button ends 2 px left of centre and the back button
			// starts 2 px right of it, both at finBox's Y; e.g. width 960 gives y = 6.4 × 82 =
			// 524.8, cast to 524.
			startMatch.post(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					int x = (int) (imWidth / 2 - (startMatch.getWidth() + 2));
					int y = (int) getY(finBox[0]);
					startMatch.setX(x);
					startMatch.setY(y);
				}
			});
			startMatch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					restartTournament();
				}
			});
			backBtn.setX(imWidth / 2 + 2);
			backBtn.setY(getY(finBox[0]));
			if (ctd.playerWin == null) {
				TextView winBoxTw = createQuestionMark(winBox[0], winBox[1], 3);
				relativeLayout.addView(winBoxTw);
			}
		} else {

			// Not deferred, so this uses whatever width the button has measured by now.
			int x = (int) (imWidth / 2 - startMatch.getWidth() / 2);
			int y = (int) getY(winBox[1]);
			startMatch.setX(x);
			startMatch.setY(y);
			startMatch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CurrentGameData cgm = new CurrentGameData(ack);

					String playerTwoName = "";
					// Levels 1, 2 and 3 take player2, player12 and player22 as opponent; any other
					// level leaves the name empty and sets no opponent number.
					if (ctd.level == 1) {
						playerTwoName = ctd.player2.getName();
						cgm.setPlayerTwoNum(ctd.player2.getImgNum());
					}
					if (ctd.level == 2) {
						playerTwoName = ctd.player12.getName();
						cgm.setPlayerTwoNum(ctd.player12.getImgNum());
					}
					if (ctd.level == 3) {
						playerTwoName = ctd.player22.getName();
						cgm.setPlayerTwoNum(ctd.player22.getImgNum());
					}
					cgm.setIsTournament();
					cgm.setSinglePlayerGame(ack.mGoogleUsername, playerTwoName,
							3, ctd.level,
							ctd.tournamentId);
					ack.setCurrentGameData(cgm);
					ack.startGame(new GameFinishListener() {

						// Order matters: the saved game is deleted and the tournament advanced and
						// saved before the fragment is rebuilt from ack.ctd.
						@Override
						public void gameFinished(boolean won) {
							ack.deleteSavedGame();
							ack.ctd.upgradeTournament(won);
							ack.saveTournamentData();
							ack.changeToFragment(new TournamentViewFragment(),
									true, "tournamentview");
							// runOnUiThread makes sure the ad is shown on the UI thread, whichever
							// thread calls gameFinished.
							ack.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ack.mInterstitialAd.show();
								}
							});
						}
					});
				}
			});
			int xBack = (int) (imWidth / 2 - backBtn.getWidth() / 2);
			backBtn.setX(xBack);
			// Stacks the back button 5 px below the start button.
			backBtn.setY(y + 5 + startMatch.getHeight());
		}

		if (ack.ctd.showTournamentWonAnimation) {
			final ImageView winTour = (ImageView) mView
					.findViewById(R.id.tournament_win);
			final Animation rotate = AnimationUtils.loadAnimation(
					ack.getApplicationContext(), R.anim.rotate_win);

			// Only ids 1 to 5 set an image; any other id animates the view with no image set.
			switch (ack.ctd.tournamentId) {
			case 1:
				winTour.setImageResource(R.drawable.tournament1_win);
				break;
			case 2:
				winTour.setImageResource(R.drawable.tournament2_win);
				break;
			case 3:
				winTour.setImageResource(R.drawable.tournament3_win);
				break;
			case 4:
				winTour.setImageResource(R.drawable.tournament4_win);
				break;
			case 5:
				winTour.setImageResource(R.drawable.tournament5_win);
				break;
			}
			rotate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The trophy is centred horizontally on the board and vertically on the
					// screen, shown fully opaque and above the tiles.
					winTour.setX(imWidth / 2 - winTour.getWidth() / 2);
					winTour.setY(mScreenHeight / 2 - winTour.getHeight() / 2);
					winTour.setAlpha(1f);
					winTour.setVisibility(View.VISIBLE);
					winTour.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							winTour.setVisibility(View.GONE);
						}
					};
					// The trophy stays visible for 4 seconds after the rotation ends.
					handler.postDelayed(runnable, 4000);
				}
			});
			winTour.startAnimation(rotate);

			// Cleared and saved straight away so the animation plays only once, even if the
			// fragment is rebuilt.
			ack.ctd.showTournamentWonAnimation = false;
			ack.saveTournamentData();
		}
	}

	/**
	 * Starts a fresh tournament with the same id for the current user, swaps it into the activity,
	 * rebuilds the screen and then saves.
	 */
	protected void restartTournament() {
		CurrentTournamentData ctd = new CurrentTournamentData();
		ctd.createNewTournament(ack.ctd.tournamentId, ack.mGoogleUsername);
		ack.ctd = ctd;
		ack.changeToFragment(new TournamentViewFragment(), true,
				"tournamentview");
		ack.saveTournamentData();
	}

	/**
	 * The logo is 25% of the board width and 30% of its height, centred horizontally with its top
	 * at 5% of the height. Ids outside 1 to 5 keep the tournament1 image.
	 */
	private void createTournamentLogo(int tournamentId) {
		int width = (int) getX(25);
		ImageView iw2 = new ImageView(ack);
		int x = (int) (imWidth / 2 - width / 2);
		iw2.setX(x);
		iw2.setY(getY(5));
		iw2.setScaleType(ImageView.ScaleType.FIT_START);
		int resId = R.drawable.tournament1;
		switch (tournamentId) {
		case 1:
			// also default
			resId = R.drawable.tournament1;
			break;
		case 2:
			resId = R.drawable.tournament2;
			break;
		case 3:
			resId = R.drawable.tournament3;
			break;
		case 4:
			resId = R.drawable.tournament4;
			break;
		case 5:
			resId = R.drawable.tournament5;
			break;
		}
		iw2.setImageBitmap(returnLowerBitmap(resId));
		relativeLayout.addView(iw2);
		// Layout params are only available once the view has been added to the parent, so the size
		// is set after addView.
		iw2.getLayoutParams().height = (int) getY(30);
		iw2.getLayoutParams().width = width;
	}

	/**
	 * Stacks three views at the same slot. First a status frame chosen by getWon: 0 gives empty, 1
	 * gives winner, and anything else gives desaturated. Then the portrait of the same size (8.3%
	 * × 13.1%), and then the name label just below.
	 */
	private void createPlayerImage(float x, float y, Player player) {

		ImageView iw2 = new ImageView(ack);
		iw2.setX(getX(x));
		iw2.setY(getY(y));
		iw2.setScaleType(ImageView.ScaleType.FIT_START);
		int statusResId = R.drawable.tournament_player_empty_desaturated;
		int won = player.getWon();
		if (won == 0) {
			statusResId = R.drawable.tournament_player_empty;
		} else if (won == 1) {
			statusResId = R.drawable.tournament_player_winner;
		}
		iw2.setImageBitmap(returnLowerBitmap(statusResId));
		relativeLayout.addView(iw2);
		iw2.getLayoutParams().height = (int) getY(13.1f);
		iw2.getLayoutParams().width = (int) getX(8.3f);

		ImageView iw = new ImageView(ack);
		iw.setX(getX(x));
		iw.setY(getY(y));
		iw.setScaleType(ImageView.ScaleType.FIT_START);

		iw.setImageBitmap(returnLowerBitmap(player.getDrawable()));
		relativeLayout.addView(iw);
		iw.getLayoutParams().height = (int) getY(13.1f);
		iw.getLayoutParams().width = (int) getX(8.3f);

		TextView tw = new TextView(ack);
		tw.setTypeface(tf);
		// The label starts 2% left of the tile and is 12% wide, so its centre (x + 4) roughly
		// matches the tile's centre (x + 4.15).
		tw.setX(getX(x - 2f));
		tw.setY(getY(y) + (int) getY(13.1f) + 5f);
		tw.setText(player.getName());
		tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, getY(3f));
		tw.setTextColor(Color.parseColor("#ffffff"));
		tw.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		tw.setWidth((int) getX(12f));
		tw.setHeight((int) getY(7f));

		relativeLayout.addView(tw);
	}

	/**
	 * Percentage of board width to pixels; e.g. imWidth 960 makes getX(3.95) = 37.92.
	 */
	private float getX(float percentage) {
		return (imWidth / 100) * percentage;
	}

	private float getY(float percentage) {
		return (imHeight / 100) * percentage;
	}

	/**
	 * The type picks the frame: 1 gives desaturated, 2 gives empty, and any other value (renderAll
	 * passes 3) gives the winner frame. The frame is added here, but the returned "?" label is
	 * not, so the caller must add it, which places it above the frame.
	 */
	private TextView createQuestionMark(float x, float y, int type) {

		ImageView iw2 = new ImageView(ack);
		iw2.setX(getX(x));
		iw2.setY(getY(y));
		iw2.setScaleType(ImageView.ScaleType.FIT_START);

		int statusResId = R.drawable.tournament_player_winner;
		if (type == 1) {
			statusResId = R.drawable.tournament_player_empty_desaturated;
		} else if (type == 2) {
			statusResId = R.drawable.tournament_player_empty;
		}
		iw2.setImageBitmap(returnLowerBitmap(statusResId));
		relativeLayout.addView(iw2);
		iw2.getLayoutParams().height = (int) getY(13.1f);
		iw2.getLayoutParams().width = (int) getX(8.3f);

		TextView tw = new TextView(ack);
		tw.setTypeface(tf);
		tw.setX(getX(x));
		tw.setY(getY(y));
		tw.setText("?");
		tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, getY(6f));
		tw.setTextColor(Color.parseColor("#ffffff"));
		tw.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		tw.setWidth((int) getX(8.59f));
		tw.setHeight((int) getY(13.75f));
		return tw;
	}

	private Bitmap returnLowerBitmap(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888. This halves bitmap
		// memory but drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap b = BitmapFactory.decodeResource(ack.getResources(), resId,
				options);
		return b;
	}
}
