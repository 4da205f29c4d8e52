/*
 * Handles the Google API client callbacks for Wear. On connect it notifies the current fragment
 * and starts a background task that looks up connected nodes and sends each one an empty message
 * on START_ACTIVITY_PATH. A suspended connection is reconnected immediately, and a failed one is
 * forwarded to the current fragment. connectedWearDevices holds the node ids from the latest
 * lookup.
 */
package hr.briterel.tennis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;

public class WearListener implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	public HashSet<String> connectedWearDevices;
	MainActivity ack;
	
	private static final String START_ACTIVITY_PATH = "/start-activity";
	public WearListener(MainActivity mainActivity){
		ack = mainActivity;
		connectedWearDevices = new HashSet<String>();
	}
	
	@Override
    public void onConnected(Bundle bundle) {
		ack.currentFragment.onGAPIWEARConnected(bundle);
        new StartWearableActivityTask().execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(Common.TAG, "onConnectionSuspended() WEAR: attempting to connect");
        ack.mGoogleWearApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	
    	Log.d(Common.TAG, "onConnectionFailed() WEAR: attempting to resolve");
    	ack.currentFragment.onGAPIWEARConnectionFailed(connectionResult);
    }
    
    // blocking call, must run off the UI thread
    private Collection<String> getNodes() {
    	// Cleared first so nodes that have disconnected drop out. The same shared set is returned
    	// rather than a copy.
    	connectedWearDevices.clear();
    	 NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(ack.mGoogleWearApiClient).await();
        for (Node node : nodes.getNodes()) {
        	connectedWearDevices.add(node.getId());
        }
        return connectedWearDevices;
    }
    private void sendStartActivityMessage(String node) {
        Wearable.MessageApi.sendMessage(ack.mGoogleWearApiClient, node, START_ACTIVITY_PATH, new byte[0]).setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
          @Override
          public void onResult(MessageApi.SendMessageResult sendMessageResult) {
            // Only failures are logged; success is silent.
            if (!sendMessageResult.getStatus().isSuccess()) {
              Log.e(Common.TAG, "Failed to send message with status code: "
                  + sendMessageResult.getStatus().getStatusCode());
            }
          }
        }
        );
      }

      /**
       * getNodes blocks on await, so the lookup and sends run on an AsyncTask background thread.
       */
      private class StartWearableActivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
          Collection<String> nodes = getNodes();
          for (String node : nodes) {
            sendStartActivityMessage(node);
          }
          return null;
        }
  }
}
