/*
 * Callbacks a host sends to its fragment: the Bluetooth dialog's result code, activity results,
 * real-time multiplayer messages and player-left notices, the outcomes of two connection attempts,
 * resume data in and out, and the result of the paid check.
 */
package hr.briterel.tennis;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

public interface FragmentMessageListener {
    public void onBtFinishDialog(int resultCode);
    public void onActivityResult(int requestCode, int resultCode,Intent data);
    public void onOtherPlayerLeft();
    void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId);
    void onRealTimeMessageReceived(RealTimeMessage realTimeMessage);
    void onGAPIConnected(Bundle connectionHint);
    void onGAPIWEARConnected(Bundle connectionHint);
    void onGAPIConnectionFailed (ConnectionResult result);
    void onGAPIWEARConnectionFailed (ConnectionResult result);
    void resumeGame(String data);
    String getResumeData();
	void paidCheckFinished(boolean payed);
}
