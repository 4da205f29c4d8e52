/*
 * Gives a Fragment empty bodies for each FragmentMessageListener callback below, so a subclass
 * overrides only the events it cares about and silently ignores the rest. Every void callback here
 * does nothing, and getResumeData reports no state.
 */
package hr.briterel.tennis;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

/**
 * Fragment with empty FragmentMessageListener callbacks
 */
public class BaseFragment extends Fragment implements FragmentMessageListener {
    @Override
    public void onBtFinishDialog(int resultCode) {}

    @Override
    public void resumeGame(String resumeData) {}

    @Override
    public void onGAPIWEARConnected(Bundle connectionHint) {}

    @Override
    public void onGAPIWEARConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onGAPIConnected(Bundle connectionHint) {}

    @Override
    public void onGAPIConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {}

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {}
    @Override
    public void onOtherPlayerLeft() {}
    @Override
    public void paidCheckFinished(boolean activateApp) {}

    /**
     * Activity results delivered to this fragment are dropped unless a subclass overrides this
     * method.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {}

    /**
     * Returning null tells callers this fragment has no resumable game state; subclasses that can
     * resume return their own string.
     */
    @Override
    public String getResumeData() { return null; }
}
