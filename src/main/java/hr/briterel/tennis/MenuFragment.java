/*
 * Drives the main menu screen. It wires each menu entry to a fragment switch or activity call on
 * the host MainActivity, and it resumes a saved match from a comma-separated string in shared
 * preferences. It also tracks sign-in to the games service through three flags, and loads ads only
 * once the purchase check has finished and found the app unpaid. onResume refreshes the greeting
 * and the login button, and the connection callbacks call it directly, so they depend on the view
 * already existing.
 */
package hr.briterel.tennis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;

public class MenuFragment extends BaseFragment {
	/**
	 * The host activity, cast once in onCreateView. The payment, sign-in and tournament state used
	 * throughout is read from and written to it.
	 */
	MainActivity mm;
    private Typeface tf;
    private AdView mAdView;

    /**
     * Only RC_SIGN_IN is acted on in onActivityResult. Results for the other codes are ignored.
     */
    public static final int RC_SIGN_IN = 9001;
    public static final int RC_UNUSED = 5001;
    public static final int REQUEST_ACHIEVEMENTS = 5002;
    private Button upgrdBtn;

    /**
     * Set by a click on the login button and cleared by the next connection failure or sign-in
     * result. The login button chooses between signing in and signing out from this flag, not from
     * the client's state.
     */
    private boolean mSignInClicked = false;

    /**
     * Lets the first connection failure start the resolution flow even without a click. It is
     * cleared after that first attempt, so later failures need a click.
     */
    private boolean mAutoStartSignInFlow = true;

    /**
     * True while a resolution flow is on screen, so that further failures do not start a second
     * one. It is cleared in onActivityResult.
     */
    private boolean mResolvingConnectionFailure = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mm = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.main_menu, container, false);
        tf = Typeface.createFromAsset(mm.getAssets(), "fonts/GROBOLD.ttf");
        Button b = (Button)view.findViewById(R.id.exit_button);
        b.setTypeface(tf);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        mAdView = (AdView) view.findViewById(R.id.adView);

        // Ads load here only if the purchase check has already finished. Otherwise
        // paidCheckFinished loads them when the result arrives.
        if (mm.mPayedCheckFinished && !mm.mPayedFor) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        SharedPreferences settings = mm.getSharedPreferences(Common.PREFS_NAME, 0);

        upgrdBtn = (Button)view.findViewById(R.id.upgrade_button);
        upgrdBtn.setTypeface(tf);

        // Both values are read once, when the view is created. The resume handler therefore uses
        // the string as it was stored at that time.
        final boolean gameStarted = settings.getBoolean("gamestarted", false);
        final String resumeData = settings.getString("resumeData", "");

        final TextView resumeGame = (TextView) view.findViewById(R.id.resume_game);
        resumeGame.setTypeface(tf);


        resumeGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current game data is replaced before the string is checked. A string with
                // the wrong field count still replaces it, but no game starts.
                CurrentGameData cgd = new CurrentGameData(mm);
                cgd.setResumeData(resumeData);
                mm.setCurrentGameData(cgd);
                String[] rmd = resumeData.split(",");
                if (rmd.length == Common.RESUME_DATA_LENGTH) {
                    // The fields at positions 66 and 67 hold the tournament flag and number.
                    // Boolean.valueOf gives false for anything other than "true" in any letter
                    // case.
                    boolean tournament = Boolean.valueOf(rmd[66]);
                    int tournamentNumber = Integer.valueOf(rmd[67]);
                    // A match that is not part of a tournament finishes with this listener, which
                    // does nothing.
                    GameFinishListener gameFinishListener = new GameFinishListener(){
                        @Override
                        public void gameFinished(boolean won) {
                        }
                    };
                    if (tournament) {
                        cgd.setIsTournament();
                        // Loads from a file named by the number, e.g. 3 gives "tournament_3". The
                        // result is null if that file is absent or unreadable; the match then
                        // ends on the tournaments screen, as there is no bracket to advance.
                        CurrentTournamentData ctd = (CurrentTournamentData) LocalPersistance.readObjectFromFile(mm, "tournament_"+tournamentNumber);

                        // Stored on the activity so that the finish listener and
                        // saveTournamentData both act on this same object.
                        mm.ctd = ctd;
                        gameFinishListener = new GameFinishListener(){
                            @Override
                            public void gameFinished(boolean won) {
                                if (mm.ctd == null) {
                                    mm.changeToFragment(new TournamentFragment(), true, "tournament");
                                    return;
                                }
                                // Advances the bracket with the result of the match, saves it, and
                                // then shows the bracket view.
                                mm.ctd.upgradeTournament(won);
                                mm.saveTournamentData();

                                mm.changeToFragment(new TournamentViewFragment(), true, "tournamentview");
                            }
                        };
                    }

                    mm.setCurrentGameData(cgd);
                    mm.startGame(gameFinishListener);
                }
            }
        });

        // Shown only when the saved flag is set. Otherwise the layout's own visibility applies.
        if (gameStarted) {
            resumeGame.setVisibility(View.VISIBLE);
        }

        TextView sp = (TextView)view.findViewById(R.id.singleplayer);
        sp.setTypeface(tf);
        sp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).changeToFragment(new SinglePlayerFragment(), true, "single");
            }
        });

        multiPlayer = (TextView)view.findViewById(R.id.multiplayer);
        multiPlayer.setTypeface(tf);
        multiPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).changeToFragment(new MultiplayerView(), true, "multi");
            }
        });

        TextView options = (TextView)view.findViewById(R.id.options);
        options.setTypeface(tf);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).changeToFragment(new OptionsActivity(), true, "options");
            }
        });

        TextView leaderBoards = (TextView) view.findViewById(R.id.leader_boards);
        leaderBoards.setTypeface(tf);
        leaderBoards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity act = (MainActivity) getActivity();
                if (act.isSignedIn()) {
                    // This result comes back under RC_UNUSED, which onActivityResult ignores.
                    startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(
                                    act.mGoogleApiClient),
                                    RC_UNUSED);
                }
                else {
                    BaseGameUtils.makeSimpleDialog(getActivity(), getString(R.string.leaderboards_not_available)).show();
                }

            }
        });

        TextView achivements = (TextView) view.findViewById(R.id.achivements);
        achivements.setTypeface(tf);
        achivements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity act = (MainActivity) getActivity();
                if (act.isSignedIn()) {
                    startActivityForResult(Games.Achievements.getAchievementsIntent(
                                    act.mGoogleApiClient),
                            REQUEST_ACHIEVEMENTS);
                }
                else {
                    BaseGameUtils.makeSimpleDialog(getActivity(), getString(R.string.achievements_not_available)).show();
                }
            }
        });

        TextView loginButton = (TextView) view.findViewById(R.id.login_button);
        loginButton.setTypeface(tf);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mSignInClicked) {
                    onSignInButtonClicked();
                } else {
                    onSignOutButtonClicked();
                }
            }
        });
        // Sets up the upgrade button from the stored purchase flag.
        setPaidButtonStatus();
        return view;
    }

    private TextView multiPlayer;

    private void setPaidButtonStatus() {
        SharedPreferences settings = mm.getSharedPreferences(Common.PREFS_NAME, 0);
        boolean checkPayedForApp = settings.getBoolean("checkPayedForApp", false);
        // The stored flag hides the upgrade button when it is true. The default of false shows it.
        if (!checkPayedForApp) {
            upgrdBtn.setVisibility(View.VISIBLE);
        }
        else {
            upgrdBtn.setVisibility(View.GONE);
        }

        upgrdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mm.checkPayedForApp(true);
            }
        });


    }

    @Override
    public void onDestroy() {
        // Releases the ad view together with the fragment.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
    	super.onResume();
        // getView must not be null here, which also holds when the connection callbacks call this
        // method directly.
        TextView tv = (TextView) getView().findViewById(R.id.user_data);
        tv.setTypeface(tf);
        if (mm.mSignedIn) {
            String username = mm.mGoogleUsername;
            
            // The greeting uses the first space-separated word of the display name: "Alex Lee"
            // gives "Hello Alex!". A name that starts with a space yields an empty first word, and
            // the generic greeting is used instead.
            if (username == null || username.isEmpty()) {
                tv.setText("Hello Player!");
            }
            else {
                String[] real = mm.mGoogleUsername.split(" ");
                if (real[0].isEmpty()) {
                    tv.setText("Hello Player!");
                }
                else {
                    tv.setText("Hello " + real[0] + "!");
                }
            }
        } else {
            tv.setText(getString(R.string.signed_out_greeting));
        }
        
        // The sign-in button is visible only while signed out.
        setShowSignInButton(!(mm.mSignedIn));
    }
    
    private void setShowSignInButton(boolean show) {
        Button b = (Button) getView().findViewById(R.id.login_button);
        b.setTypeface(tf);
        if (show)
            b.setVisibility(View.VISIBLE);
        else
            b.setVisibility(View.INVISIBLE);
    }
    

    @Override
    public void onGAPIConnected(Bundle hint) {
        setShowSignInButton(false);
        // If no player is returned, "???" is stored as the name, which the greeting then shows as
        // "Hello ???!" when signed in.
        com.google.android.gms.games.Player p = Games.Players.getCurrentPlayer(((MainActivity) getActivity()).mGoogleApiClient);
        if (p == null) {
            Log.w(Common.TAG, "mGamesClient.getCurrentPlayer() is NULL!");
            mm.mGoogleUsername = "???";
        } else {
            mm.mGoogleUsername = p.getDisplayName();
        }

        // update UI elements
        onResume();
    }
    



    /**
     * Handles a failed connection to the Google API client; if the sign-in button
     * was clicked or auto sign-in is still enabled, tries to resolve the failure
     * through BaseGameUtils.
     */
    @Override
    public void onGAPIConnectionFailed(ConnectionResult connectionResult) {
        // A failure that arrives while a resolution is already open is ignored, apart from this
        // log line.
        if (mResolvingConnectionFailure) {
            Log.d(Common.TAG, "onConnectionFailed(): already resolving");
            return;
        }

        // if the sign-in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        
        if (mSignInClicked || mAutoStartSignInFlow) {
            // Both triggers are cleared before resolving, so a later failure does not start the
            // flow again without a new click. The resolving flag takes whatever
            // resolveConnectionFailure returns.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(
                    mm, mm.mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, getString(R.string.signin_other_error));
        }

        // update Ui according to new state
        
        onResume();
    }

    /**
     * Starts the sign in flow.
     */
    public void onSignInButtonClicked() {

        // start the sign-in flow
        mSignInClicked = true;

        // Because mSignInClicked is set first, a failure of this connect starts the resolution
        // flow in onGAPIConnectionFailed.
        mm.mGoogleApiClient.connect();
    }

    /**
     * Starts the sign out flow.
     */
    public void onSignOutButtonClicked() {

        // sign out.
        mSignInClicked = false;
        // Signs out through the client before disconnecting it; a client that is still connecting
        // has no one signed in yet.
        if (mm.mGoogleApiClient.isConnected()) {
            Games.signOut(mm.mGoogleApiClient);
            mm.mGoogleApiClient.disconnect();
        }
        
        // update UI elements.
        onResume();

    }

    /**
     * Handles the result of the sign-in resolution flow; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode,
            Intent intent) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }

        // Both flags are reset so that the next failure is not dropped as "already resolving". On
        // RESULT_OK the connection is retried.
        mSignInClicked = false;
        mResolvingConnectionFailure = false;
        if (responseCode == Activity.RESULT_OK) {
            mm.mGoogleApiClient.connect();
        } else {
            try {
                // Any exception thrown while showing the error is swallowed, and the menu stays as
                // it is.
                BaseGameUtils.showActivityResultError(mm,
                        requestCode, responseCode, R.string.signin_other_error);
            } catch (Exception e) {
                // ignore...
            }

        }
    }

    @Override
    public void paidCheckFinished(boolean payed) {
        // if not payed, start showing ads
        // and show button for paying
        setPaidButtonStatus();
        // The upgrade button is refreshed first. Ads then load only when unpaid, covering a check
        // that finished after the view was created.
        if (!payed) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }


}
