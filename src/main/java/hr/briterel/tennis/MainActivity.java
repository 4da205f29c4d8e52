/*
 * Runs a single-activity tennis game. onCreate builds a Games/Plus API client and a Wearable
 * client, loads music and an interstitial ad, shows a one-time disclaimer and starts billing
 * setup. Billing setup then decides the paid status, either through a server trial check or a Play
 * inventory query. Screens are BaseFragment instances swapped into one container by
 * changeToFragment, which records currentFragment and mCurrentFragmentName; back navigation, music
 * and save-on-pause all branch on that name. API, multiplayer, billing and activity-result
 * callbacks are forwarded to currentFragment, and payment and disclaimer flags persist in the
 * Common.PREFS_NAME preferences.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.wearable.Wearable;

import hr.briterel.tennis.billing.IabHelper;
import hr.briterel.tennis.billing.IabResult;
import hr.briterel.tennis.billing.Inventory;
import hr.briterel.tennis.billing.Purchase;
import hr.briterel.tennis.billing.SkuDetails;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity registers itself as the connection listener for the Games client and implements
 * both real-time multiplayer callbacks, all of which are relayed to the current screen.
 */
public class MainActivity extends Activity implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	RealTimeMessageReceivedListener,
	RealTimeMultiplayer.ReliableMessageSentCallback {
	
	/**
	 * Paused whenever the "game" screen is shown or the activity pauses, played for other screens,
	 * and released in onDestroy.
	 */
	public MusicHandler mMusicHandler;
	// Client used to interact with Google APIs
    public GoogleApiClient mGoogleApiClient;
    /**
     * Reports to mWl rather than to this activity, but is connected and disconnected together with
     * mGoogleApiClient in onStart and onStop.
     */
    public GoogleApiClient mGoogleWearApiClient;

    public String mGoogleUsername;
    /**
     * May be null; changeToFragment stops it whenever a non-game screen is shown.
     */
    public BluetoothChatService chatService;
    public Room currentlyActiveRoom;
    /**
     * Holds at most one pending action. onConnected runs it once and then clears it, and a second
     * connectToGoogleApi call before connecting replaces the first action.
     */
    private ConnectedToGoogleApi connectedToApiCall;
    private interface ConnectedToGoogleApi {
    	void onConnectedToGoogleApi();
    }

    /**
     * Set true in onConnected and false in onConnectionFailed; isSignedIn ignores it and asks the
     * client directly.
     */
    public boolean mSignedIn = false;
    public WearListener mWl;
    public InterstitialAd mInterstitialAd;
    
    // billing

	public IabHelper mHelper;
	/**
	 * Handed to the IabHelper constructor in onCreate.
	 */
	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjRrTro187QvCoa/lQYKpafho8VWKLc4zDbJglvebYmjW1pK4e72+hzGNw7DH9Zs4CrI4/uNy2v5qDl166YzdUyyBTKqUb0Is9DCtFw9Mw8R2qbQ15Ry2JphJTwcXlbuHr8DeCTrN60fLzWnqZjmk4+okxOYt2Zn2J9k7igKkfUwNmSscxPS9piOdtWffrplVn7SGQqzxdyo6ELUhqs3OwjFLYJ7nxY/V07NpdjtI+F9LgYgCbSmmLvo7fy+QlYBMy3KdHygb4Qact0zh72lFOAGbmH1IemdRtpV9qfienFSSidClS4oRzhnKaL1dW91vKdZ6Rbx+npFqDLurZB0AiQIDAQAB";

	/**
	 * The only product id used here, for the owned-purchase check, the price lookup and the
	 * purchase flow.
	 */
	private String FULL_PLAY_SKU = "full_play";
	/**
	 * Seeded in onCreate from the cached "checkPayedForApp" preference, then overwritten by the
	 * server check or by consumeFullGame.
	 */
	public boolean mPayedFor = false;
	/**
	 * Only consumeFullGame sets this, so a paid result from the server trial check leaves it
	 * false.
	 */
	public boolean mPayedCheckFinished = false;
	String mMyId = null;
	public CurrentGameData cgm;
	public CurrentTournamentData ctd;

	/**
	 * Target of every forwarded callback, so it must be set before those callbacks arrive; onStart
	 * sets the menu right after starting the connections.
	 */
	BaseFragment currentFragment;
	
	/**
	 * Loaded once in onCreate and applied to the text in both dialogs.
	 */
	private Typeface tf;

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false means no menu item is handled here.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_container);
		
		// getActionBar returns null when the theme has no action bar; the empty catch absorbs the
		// resulting exception.
		try 
		{
			getActionBar().hide();
		}
		catch(Exception e)
		{
			
		}
		
		// prevent screen from sleeping
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		tf = Typeface.createFromAsset(getAssets(),
                "fonts/GROBOLD.ttf");
		// Create the Google API Client with access to Plus and Games
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .addApi(Plus.API)
		        .addScope(Plus.SCOPE_PLUS_LOGIN)
		        .addApi(Games.API)
		        .addScope(Games.SCOPE_GAMES)
		        .setViewForPopups(findViewById(android.R.id.content))
		        .build();

		mWl = new WearListener(this);
		mGoogleWearApiClient = new GoogleApiClient.Builder(this)
		        .addConnectionCallbacks(mWl)
		        .addOnConnectionFailedListener(mWl)
		        .addApi(Wearable.API)
		        .setViewForPopups(findViewById(android.R.id.content))
		        .build();
		
		// load sounds
		mMusicHandler = new MusicHandler(this);	
		// Only one track is loaded, and it is the one that play and pause control.
		mMusicHandler.load(R.raw.bubbletrouble, true);
		
		// Create the interstitial.
	    mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId(getString(R.string.add_menu_interstelar));
	    // The first ad is requested before the listener is attached; the listener only reacts to a
	    // closed ad.
	    requestNewInterstitial();
	    
	    mInterstitialAd.setAdListener(new AdListener() {
	    	  @Override
	    	  public void onAdClosed() {
	    		  // Closing an ad clears the saved game and immediately preloads the next ad, so
	    		  // each shown ad is replaced by a fresh one.
	    		  deleteSavedGame();
	    		  requestNewInterstitial();
	    	  }

			});
		
		// check if disclaimer must be shown
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
		boolean disclaimer = settings.getBoolean("disclaimer", false);
		// The flag stays false until the OK button stores it, so the dialog reappears on every
		// launch until then.
		if(disclaimer == false){
			DisclaimerDialog dd = new DisclaimerDialog();
			dd.show(getFragmentManager(), "disclaimerdialog");
		}
		
		
		// The cached result gives mPayedFor a value before billing setup finishes; without the key
		// it stays false.
		if(settings.contains("checkPayedForApp"))
			mPayedFor = settings.getBoolean("checkPayedForApp", false);
		
		// initialize billing
		mHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);
		try
		{
			mHelper.startSetup(new
			IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(Common.TAG, "Problem setting up In-app Billing: " + result);
				}
				else
				{
					
					// check if user payed for app und google play lets check
					boolean checkGooglePayment = settings.getBoolean("checkGooglePayment", false);
					// "checkGooglePayment" is written true only by checkTrialPeriod once the
					// server reports neither premium nor active. A first launch therefore asks the
					// server, and later launches go straight to the Play inventory check.
					if(checkGooglePayment)
						checkPayedForApp(false);
					else // else check if demo period ended
						checkTrialPeriod();
				}
			}
			});
		}
		catch (Exception e)
		{
			Log.d(Common.TAG, "Billing setup error!");				
		}
		
	}
	
	private void requestNewInterstitial() {
	    // Registers one device id as a test device, so that device is served test ads.
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice("ACC2B0A3403FB51E883D6FD52579C9BC")        // test device
	        .build();

	    mInterstitialAd.loadAd(adRequest);
	  }
	
	public void checkTrialPeriod()
	{
		// The network call runs on its own thread because Android rejects network access on the
		// main thread; every outcome that touches the UI is posted back with runOnUiThread.
		Runnable checkRun = new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// The device's ANDROID_ID is sent as a query parameter to identify the device
					// to the server.
					String android_id = Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID);
					Log.d(Common.TAG, "AndroidID: " + android_id);
					URL myURL;
					try
					{
						String url = "http://tennis.example/ajax_js.php?func=Devices::checkTrialPeriod&androidId=" + android_id;

						myURL = new URL(url);
						// Make a server call
						URLConnection ucon = myURL.openConnection();
						InputStream is = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();

						int current = 0;
						byte[] data = new byte[50];
						// Reads up to 50 bytes at a time until read returns -1. A 120-byte reply,
						// for example, arrives as chunks of 50, 50 and 20 bytes, all appended to
						// buffer.
						while ((current = bis.read(data, 0, data
								.length)) != -1)
						{
							buffer.write(data, 0, current);
						}

						// Convert the response to a string
						
						String myString = new String(buffer.toByteArray());
						Log.d(Common.TAG, "Response: " + myString);
						JSONObject objSec = new JSONObject(myString);
						// The reply must be JSON with a boolean "error" field. A missing field or
						// invalid JSON throws and ends in the outer catch, which only logs it, so
						// the fragment gets no callback.
						boolean error = objSec.getBoolean("error");
						if(error)
						{
							// On a server-reported error the fragment is told true, while
							// mPayedFor keeps its cached value.
							Log.e(Common.TAG, "Response error: " + myString);
							// go to finish
							MainActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									currentFragment.paidCheckFinished(true);
								}
							});
						}
						else
						{
							boolean premium = objSec.getBoolean("premium");
							if(premium)
							{
								// go to finish
								mPayedFor = true;
								MainActivity.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										currentFragment.paidCheckFinished(true);
									}
								});
							}
							else
							{
								// "active" is read only when "premium" is false; an active trial
								// also sets mPayedFor.
								boolean active = objSec.getBoolean("active");
								if(active)
								{
									mPayedFor = true;
									MainActivity.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											currentFragment.paidCheckFinished(true);
										}
									});
								}
								else
								{
									// now check google
									SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.putBoolean("checkGooglePayment", true);
									editor.putBoolean("checkPayedForApp", false);
									editor.commit();
									MainActivity.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											checkPayedForApp(false);
										}
									});
								}
							}
						}

					}
					catch (SocketTimeoutException e)
					{
						// The inner catches log, except for a timeout, and rethrow. The outer
						// catch logs again, so any failure ends the thread without notifying
						// currentFragment.
						throw e;
					}
					catch (MalformedURLException e)
					{
						Log.e(Common.TAG, "MalformedURLException Error: " + e.getMessage());
						throw e;
					}
					catch (IOException e)
					{
						Log.e(Common.TAG, "IOException Error: " + e.getMessage());
						throw e;
					}
					catch (Exception e)
					{
						Log.e(Common.TAG, "Exception Error: " + e.getMessage());
						throw e;
					}
				}
				catch (Exception e)
				{
					Log.e(Common.TAG, "ERROR Error: " + e.getMessage());
				}
			}

		};

		// A null thread group means the new thread joins the caller's group.
		Thread checkThread = new Thread(null, checkRun, "checktrial");
		checkThread.start();
	}
	
	/*** billing start ***/
	public void checkPayedForApp(final boolean fromUpgrade)
	{
		// From inventory we're going to check whether the full game has been bought
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
			{
			if (result.isFailure()) {
					Log.d(Common.TAG, "Failure in inventory fetch for FULL_PLAY_SKU");
					// A failed inventory fetch is recorded as not paid, which also overwrites the
					// cached flag.
					consumeFullGame(false);
					} 
			else
			{
				boolean isBought = inventory.hasPurchase(FULL_PLAY_SKU);
				if(isBought == true)
					Log.d(Common.TAG, "Google Said 1: Game has been paid for");
				// The result is recorded in both cases; only the not-bought path goes on to fetch
				// the price.
				consumeFullGame(isBought);
				if(isBought == false)
				{
					// get SKU info
					IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
					{
					    public void onQueryInventoryFinished(IabResult result, Inventory inventory) { 
					        if (result.isFailure()) 
					        {
					            Log.d(Common.TAG, "Failure in inventory result fetch for FULL_PLAY_SKU");
					        }
					        else
					        {
					        	SkuDetails skuDet = inventory.getSkuDetails(FULL_PLAY_SKU);
					        	if(skuDet != null)
					        	{
						        	Log.d(Common.TAG, "Evo: " + skuDet.getDescription());
						        	String coinPrice = skuDet.getPrice();
						        	// Kept in a field so that a successful purchase can close this
						        	// dialog.
						        	upgradeDialog = new UpgradeGameDialog(coinPrice, fromUpgrade);
						        	upgradeDialog.show(getFragmentManager(), "upgradedialog");
					        	}
					        }
					    }
					};
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(FULL_PLAY_SKU);
					// Passing true with the product list requests its SkuDetails. If the details
					// come back null, no dialog is shown.
					mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
					
				}
			}
		}
		};
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	
	/**** billing end ****/
	
	@SuppressLint({ "InflateParams", "ValidFragment" })
	public class DisclaimerDialog extends DialogFragment {
		
		@SuppressLint("ValidFragment")
		DisclaimerDialog()
		{
			// Not cancellable, so Back does not close it; the user must choose Quit or OK.
			setCancelable(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    LayoutInflater inflater = getActivity().getLayoutInflater();
		    View view = inflater.inflate(R.layout.dialog_disclaimer, null);
		    
		    TextView disclaimerMessage = (TextView)view.findViewById(R.id.disclaimer_message);
		    disclaimerMessage.setTypeface(tf);
		    
		    Button quitBtn = (Button)view.findViewById(R.id.disclaimer_quit);
		    quitBtn.setTypeface(tf);
		    quitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Quit closes the app without storing the flag, so the disclaimer is shown
					// again next launch.
					getDialog().cancel();
					MainActivity.this.finish();
				}
			});
		    Button okBtn = (Button)view.findViewById(R.id.disclaimer_ok);
		    okBtn.setTypeface(tf);
		    okBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDialog().cancel();
					SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					// Only the OK button records acceptance.
					editor.putBoolean("disclaimer", true);
					editor.commit();
				}
			});
		    
		    // Cancel is turned off on the Dialog itself and for outside touches, in addition to
		    // the fragment-level setting in the constructor.
		    Dialog dialog = new Dialog(getActivity(), R.style.alertDialogCustom);
	        dialog.setContentView(view);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(false);
	     
	        // Relies on the alertDialogCustom style giving the window a title view with this id.
	        TextView titleTv = (TextView)dialog.findViewById(android.R.id.title);
	        titleTv.setText(R.string.disclaimer);
	        titleTv.setTypeface(tf);
		    return dialog;
		}
	}
	
	
	/**
	 * Set by startGame; it gates whether onPause saves resume data.
	 */
	public boolean mGameFragmentStarted = false;
	/**
	 * Empty until the first changeToFragment, so onResume plays music before any screen is named.
	 */
	String mCurrentFragmentName = "";
	
	public boolean isSignedIn() 
	{
        // True only while the client is connected, regardless of mSignedIn.
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }
	
	public void saveTournamentData()
	{
		// The reward is paid once; setting paidOut before the object is written to file keeps a
		// later save from paying again.
		if(ctd.won && !ctd.paidOut)
		{
			Map<Integer, Integer> rewardMap = Common.getTournamentRewards();
			
			SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
			// get coins
			int availableCoins = settings.getInt("availableCoins", 0);
			
			SharedPreferences.Editor editor = settings.edit();
			// Adds the tournament's reward to the stored balance; for example 200 coins and a
			// reward of 50 are stored as 250.
			editor.putInt("availableCoins", rewardMap.get(ctd.tournamentId) + availableCoins);
			editor.commit();
			ctd.paidOut = true;
			ctd.showTournamentWonAnimation = true;
			final String achId;
			// Tournament ids 1 to 5 map to their own achievement; any other id falls back to the
			// first league's achievement.
			switch(ctd.tournamentId)
			{
				case 1:
					achId = Common.achievement_league1;
					break;
				case 2:
					achId = Common.achievement_league2;
					break;
				case 3:
					achId = Common.achievement_league3;
					break;
				case 4:
					achId = Common.achievement_league4;
					break;
				case 5:
					achId = Common.achievement_league5;
					break;
				default:
				achId = Common.achievement_league1;
			}
			try
			{
				// Unlocks now if connected, otherwise connects and unlocks from onConnected.
				// Exceptions are swallowed, so the coins and the file are saved either way.
				if(mGoogleApiClient.isConnected())
					Games.Achievements.unlock(mGoogleApiClient, achId);
				else
				{
					MainActivity.this.connectToGoogleApi(new ConnectedToGoogleApi()
					{
						public void onConnectedToGoogleApi() {
							Games.Achievements.unlock(mGoogleApiClient, achId);
						}
					});
				}
			} catch (Exception e) {}
		}
		
		// Written whether or not a reward was paid, under a name built from the id, such as
		// "tournament_3" for id 3.
		LocalPersistance.witeObjectToFile(this, this.ctd, "tournament_" + ctd.tournamentId);
	}
	
	private void connectToGoogleApi(ConnectedToGoogleApi connectedToGoogleApi)
	{
		// Stored before connect so that onConnected finds it.
		connectedToApiCall = connectedToGoogleApi;
		// Connect the client.
        mGoogleApiClient.connect();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(Common.TAG, "onStart(): connecting");
		// Connect the client.
        mGoogleApiClient.connect();
        mGoogleWearApiClient.connect();
		
		// Every start, including a return from the background, shows the menu without a back stack
		// entry.
		changeToFragment(new MenuFragment(), false, "menu");
	}
	
	public void changeToFragment(BaseFragment fragment, boolean addToBack, String name)
	{
		// Only the "game" screen silences music; any other screen resumes it if stopped and stops
		// the Bluetooth chat.
		if(name.equals("game"))
			mMusicHandler.pause(1000);
		else
		{
			if(mMusicHandler.isPlaying() == false)
				mMusicHandler.play(1000);
			
			if(chatService != null)
				chatService.stop();
		}
		// The name and fragment are recorded before commit, which is asynchronous, so
		// currentFragment can point to a fragment not yet attached.
		mCurrentFragmentName = name;
    	currentFragment = fragment;
	    FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager
	            .beginTransaction();
	    fragmentTransaction.replace(R.id.appcontainer, fragment);
	    if(addToBack)
	    	fragmentTransaction.addToBackStack(name);
	    fragmentTransaction.commit();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(Common.TAG, "onStop(): disconnecting");
		// Disconnect the client.
        if (mGoogleApiClient.isConnected()) 
            mGoogleApiClient.disconnect();
        if (mGoogleWearApiClient.isConnected())
            mGoogleWearApiClient.disconnect();
	}
	
	@Override
	public void onDestroy()
	{
		// mHelper is nulled even when dispose throws, so onActivityResult returns early
		// afterwards.
		mMusicHandler.stopAndRelease(1000);
		if(mHelper != null) 
			try
			{
				mHelper.dispose();
			}
			catch (Exception e)
			{
				Log.d(Common.TAG, "Error in disposing helper");
			}
		mHelper = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		mMusicHandler.pause(1000);
		// Saved here so that a running game can be resumed after the app is backgrounded.
		saveGameInstance();
		super.onPause();
	}
	
	public void saveGameInstance()
	{
		if(mGameFragmentStarted)
		{
			// When the fragment returns null resume data, the stored preferences are left as they
			// were.
			String resumeData = currentFragment.getResumeData();
			if(resumeData != null)
			{
				SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("gamestarted", true);
				editor.putString("resumeData", resumeData);
				editor.commit();
			}
		}
	}
	public void deleteSavedGame()
	{
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Clears both keys that saveGameInstance writes.
		editor.putBoolean("gamestarted", false);
		editor.putString("resumeData", "");
		editor.commit();
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // Music stays off while the game screen is shown.
	    if(!this.mCurrentFragmentName.equals("game"))
		mMusicHandler.play(1000);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back follows a fixed map by screen name: single, multi or options go to the menu;
		// tournamentview goes to tournament; tournament goes to single. Game pauses play, the menu
		// exits, and any other name pops the back stack or falls back to the default.
		if(mCurrentFragmentName.equals("single") || mCurrentFragmentName.equals("multi") || mCurrentFragmentName.equals("options"))
    		changeToFragment(new MenuFragment(), true, "menu");
    	else if(this.mCurrentFragmentName.equals("tournamentview"))
		{
    		changeToFragment(new TournamentFragment(), true, "tournament");
		}
		else if(this.mCurrentFragmentName.equals("tournament"))
		{
			changeToFragment(new SinglePlayerFragment(), true, "single");
		}
    	else if(mCurrentFragmentName.equals("game"))
    	{
    		// The cast holds because startGame is what registers a GameActivity under the name
    		// "game".
    		GameActivity gameAct = (GameActivity)currentFragment;
    		gameAct.tw.pauseGame();
    	}
		else if(mCurrentFragmentName.equals("menu"))
		{
			this.finish();
		}
		else
		{
			if(getFragmentManager().getBackStackEntryCount() > 0)
				getFragmentManager().popBackStack();
			else
				super.onBackPressed();
		}
	}
    
	// instance state is intentionally not saved
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	}
	
	
    @Override
	public void onConnected(Bundle connectionHint) {
		Log.d(Common.TAG, "onConnected(): connected to Google APIs");
		mSignedIn = true;
		
		currentFragment.onGAPIConnected(connectionHint);
		if(this.connectedToApiCall != null)
		{
			// The fragment is told first; the pending action is then run and cleared so it fires
			// only once.
			this.connectedToApiCall.onConnectedToGoogleApi();
			this.connectedToApiCall = null;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(Common.TAG, "onConnectionSuspended(): attempting to connect");
        // Reconnects immediately after any suspension.
        mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(Common.TAG, "onConnectionFailed(): attempting to resolve");
		
		// The fragment decides how to react to the failure; this method only updates mSignedIn.
		currentFragment.onGAPIConnectionFailed(connectionResult);
		
    	mSignedIn = false;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{

        // After onDestroy nulls mHelper, results are forwarded neither to the helper nor to the
        // fragment.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) 
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
        	super.onActivityResult(requestCode, resultCode, intent);
        	// Results the billing helper does not claim also reach the current fragment.
        	currentFragment.onActivityResult(requestCode, resultCode, intent);
        }
        else {
            Log.d(Common.TAG, "onActivityResult handled by IABUtil.");
        }
    }
    		
    public void startGame(GameFinishListener gfl)
    {
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	mGameFragmentStarted = true;
    	// GameActivity is used as a BaseFragment here and is registered under the name "game".
    	changeToFragment(new GameActivity(gfl), true, "game");
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	/*** 
	 * RealTimeMessageReceivedListener 
	 */
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		currentFragment.onRealTimeMessageReceived(rtm);
	}

	public CurrentGameData getCurrentGameData() {
		return cgm;
	}

	public void setCurrentGameData(CurrentGameData cgm) {
		this.cgm = cgm;
	}

	/****
	 *  RealTimeMultiplayer.ReliableMessageSentCallback
	 */
	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId) {
		currentFragment.onRealTimeMessageSent(statusCode, tokenId, recipientId);
	}

	/**
	 * Records a payment result: it sets both flags, caches the value in preferences and notifies
	 * the fragment. runOnUiThread runs at once on the UI thread and posts otherwise.
	 */
	private void consumeFullGame(final boolean payed)
	{
		if(payed)
			Log.d(Common.TAG, "Game has been paid for");
		else
			Log.d(Common.TAG, "Game has NOT been paid for");
		mPayedFor = payed;
		mPayedCheckFinished = true;
		
		// save result
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("checkPayedForApp", payed);
		editor.commit();
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				currentFragment.paidCheckFinished(payed);
			}
		});
	}
	
	/**
	 * Click handler for the upgrade button; it starts the purchase flow.
	 */
	class UpgradeGame implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// buy game
			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
			{
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				if(result.isFailure()){
					// A failure with response 7 is still recorded as paid, without a toast.
					if(result.getResponse() == 7){
						// if item is already bought
						Log.d(Common.TAG, "Google Said 3: Game has been paid for");
						consumeFullGame(true);
					}
					else
					{
						Toast.makeText(MainActivity.this, getString(R.string.error_buying) + " " + result.getMessage(), Toast.LENGTH_LONG).show();
						// Handle failure
						Log.d(Common.TAG, "Error purchasing: " + result);
					}
				}
				else if (purchase.getSku().equals(FULL_PLAY_SKU))
				{
					// purchase succeeded, unlock the game and close the dialog
					Log.d(Common.TAG, "Google Said 2: Game has been paid for");
					consumeFullGame(true);
					Toast.makeText(MainActivity.this, R.string.thank_you, Toast.LENGTH_LONG).show();
					// Closes the dialog that checkPayedForApp stored in upgradeDialog.
					upgradeDialog.getDialog().cancel();
				}
			}
			};
			// 10001 is the request code that comes back through onActivityResult to mHelper; the
			// last argument is the payload string passed to the helper.
			mHelper.launchPurchaseFlow(MainActivity.this, FULL_PLAY_SKU, 10001, mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
		}
	}
	
	private UpgradeGameDialog upgradeDialog;
	@SuppressLint("ValidFragment")
	public class UpgradeGameDialog extends DialogFragment
	{
		/**
		 * Price and flag are set through the constructor rather than fragment arguments.
		 */
		String upgradePrice = "";
		boolean fromUpgrade = false;
		@SuppressLint("ValidFragment")
		UpgradeGameDialog(String upgradePrice, boolean fromUpgrade)
		{
			this.upgradePrice = upgradePrice;
			this.fromUpgrade = fromUpgrade;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
		    LayoutInflater inflater = getActivity().getLayoutInflater();
		    View view = inflater.inflate(R.layout.dialog_upgrade_game, null);

		    TextView descTw = (TextView)view.findViewById(R.id.upgrade_game_desc);
		    descTw.setTypeface(tf);
		    // fromUpgrade chooses the voluntary-upgrade wording; otherwise the standard upgrade
		    // text is shown.
		    if(fromUpgrade)
		    	descTw.setText(R.string.upgrade_game_desc_volontary);
		    else
		    	descTw.setText(R.string.upgrade_game_desc);
		    TextView priceTw = (TextView)view.findViewById(R.id.upgrade_game_price);
		    priceTw.setTypeface(tf);
		    // Shows the price string exactly as SkuDetails returned it.
		    priceTw.setText(upgradePrice);
		    
		    Button upgradeBtn = (Button)view.findViewById(R.id.upgrade_game_ok);
		    upgradeBtn.setTypeface(tf);
		    upgradeBtn.setOnClickListener(new UpgradeGame());
		    
		    Button quitBtn = (Button)view.findViewById(R.id.upgrade_game_cancel);
		    quitBtn.setTypeface(tf);
		    quitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel only closes the dialog and leaves mPayedFor unchanged.
					getDialog().cancel();
				}
			});
		    
		    Dialog dialog = new Dialog(getActivity(), R.style.alertDialogCustom);
	        dialog.setContentView(view);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(false);
	     
	        TextView titleTv = (TextView)dialog.findViewById(android.R.id.title);
	        titleTv.setText(R.string.upgrade);
	        titleTv.setTypeface(tf);
		    return dialog;
		}
	}
}
