/*
 * Game screen fragment that inflates the layout holding tw and a banner ad, then links tw back to
 * itself through ga. It forwards host callbacks to tw: real-time messages decoded to strings,
 * player-left notices, Bluetooth dialog results and resume-data requests. Banner and interstitial
 * ads are shown only while MainActivity.mPayedFor is false, and gameFinished passes the result on
 * to gfl. Building the view clears the stored gamestarted flag and resumeData.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

public class GameActivity extends BaseFragment {

    View view;
    TennisView tw;

  public AdView mAdView;

    /**
     * Set only by the one-argument constructor; gameFinished forwards to it.
     */
    GameFinishListener gfl;

    /**
     * Used when the framework re-creates the fragment; gfl is not set on this path.
     */
    public GameActivity() { //empty constructor

    }

    @SuppressLint("ValidFragment")
    public GameActivity(GameFinishListener _gfl) {
        gfl = _gfl;
    }

    @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_main, container, false);
    tw = (TennisView)view.findViewById(R.id.tennisView);
	mAdView = (AdView) view.findViewById(R.id.adViewGame);
    showAd();
    // Gives tw a reference back to this fragment.
    tw.ga = this;
   	ImageButton pauseGame = (ImageButton)view.findViewById(R.id.pause_game);
  	pauseGame.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	tw.pauseGame();
	    }
	});
    SharedPreferences settings = getActivity().getSharedPreferences(Common.PREFS_NAME, 0); //save preferences to this file in app data
	SharedPreferences.Editor editor = settings.edit();
	// Any stored resume state is cleared whenever a new game view is built.
	editor.putBoolean("gamestarted", false); //reset it here
	editor.putString("resumeData", "");
	editor.commit();
	    return view;
  }

    public void showInterstitialAd()
    {
        final MainActivity ack = (MainActivity)getActivity();
        if(!ack.mPayedFor)
        {
            // Posting to the UI thread lets this be called from any thread, since the ad must be
            // shown on the main thread.
            ack.runOnUiThread(new Runnable() {
                public void run() {

                    ack.mInterstitialAd.show();

                }
            });
        }
    }
  public void showAd(){

      if(!((MainActivity)getActivity()).mPayedFor)
      {
          getActivity().runOnUiThread(new Runnable() {
              public void run() {

                  mAdView.setVisibility(View.VISIBLE);
                  // A new ad request is built and loaded on every call.
                  AdRequest adRequest = new AdRequest.Builder().build();
                  mAdView.loadAd(adRequest);

              }
          });
      }
  }
  
  public void hideAd(){

      // When paid, showAd never made the banner visible, so there is nothing to hide.
      if(!((MainActivity)getActivity()).mPayedFor)
      {
          getActivity().runOnUiThread(new Runnable() {
              public void run() {

                  mAdView.setVisibility(View.GONE);

              }
          });
      }
      

  }

  @Override
  public void onDestroy() {
    // The banner is destroyed first, while the activity reference is still valid.
    mAdView.destroy();
	super.onDestroy();
    ((MainActivity)getActivity()).mGameFragmentStarted = false;
    
  }
  
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(((MainActivity)getActivity()).mCurrentFragmentName.equals("menu")) { //if we are in menu, the game fragment is removed
			// commitAllowingStateLoss is needed because this runs while state is already being
			// saved.
			getActivity().getFragmentManager().beginTransaction()
			.remove(this).commitAllowingStateLoss();
		}
	}




    @Override
    public void	onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
        byte[] bytes = realTimeMessage.getMessageData();
        // The bytes are decoded with the platform default charset, so the sender must encode its
        // text the same way.
        String message = new String(bytes);
        tw.onMultiplayerMessage(message);
    }

    @Override
    public void	onOtherPlayerLeft() {
        // A player-left notice is shown only while tw reports its thread running; otherwise it is
        // ignored.
        if(tw.isThreadRunning())
        {
	        tw.showPlayerLeft();
        }
    }

    @Override
    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId) {
        switch(statusCode) // 0 = succeeded, 7001 = network error, 7004 = not joined in room
        {
            case 7001:
            	Toast.makeText(getActivity(), "Message send failed, network", Toast.LENGTH_LONG).show();
            break;
            case 7004:
            	Toast.makeText(getActivity(), "Message send failed, not joined in room", Toast.LENGTH_LONG).show();
            break;
            case 0:
            break;
            default:
            	// Any other code shows the raw status, token and recipient values.
            	Toast.makeText(getActivity(), "WTF??? " + statusCode + " " + tokenId + " " + recipientId, Toast.LENGTH_LONG).show();
            break;
        }
    }
    
    @Override
    public void onBtFinishDialog(int resultCode) {
    	// Maps the device-list dialog's result codes: connect, play by touch, or play on screen;
    	// any other code only removes the loading overlay.
    	if(resultCode == Common.DEVICE_LIST_ACT_FIN)
    		tw.connectToBluetooth();
        else if(resultCode == Common.PLAY_BY_TOUCH)
        {
            tw.hideLoadingOverlay();
            tw.mPlayByTouch = true;
            tw.startReadyDialog();
        }
        else if(resultCode == Common.PLAY_ON_SCREEN)
        {
            tw.hideLoadingOverlay();
            tw.mPlayUsingThisDeviceAsRacket =  true;
            tw.startReadyDialog();
        }
    	else
    		tw.hideLoadingOverlay();
    }

    @Override
    public String getResumeData() {
        return tw.getResumeData();
    }

    public void gameFinished(boolean won)
    {
        // Forwards to gfl.
        gfl.gameFinished(won);
    }
	    
} //class
