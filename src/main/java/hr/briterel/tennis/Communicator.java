package hr.briterel.tennis;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Background loop that sends an AWARE heartbeat every mSendAwareDelay and retransmits the oldest
 * unconfirmed message every mTimeDelay. Messages are numbered "ID,payload" and confirmed with
 * "ID,PING" over unreliable sends.
 */
public class Communicator extends Thread{
    private static final long mFailTimeDelay = 10000; // at this threshold multiplayer will be interrupted
    private static final long mTimeDelay = 100; // main thread delay time in milliseconds
    private static final long mSendAwareDelay = 1000; // awareness delay time in milliseconds
    private MainActivity mMainActivity; // for accessing parent methods
    private volatile boolean mIsRunning; // infinite loop control
    private volatile boolean mCommunicationStarted; // becomes true when first message is received
    private boolean mCommunicationInterrupted; // communication was aborted for any reason

    private TreeMap<Long, String> mIncomingMessages = new TreeMap<>();
    private TreeMap<Long, String> mOutgoingMessages = new TreeMap<>();

    private long mOutgoingMessageID = 0; // message ID for next message that will be sent
    private long mExpectedMessageID = 1; // next message that we expect from the other side
    private long mTimeToSendAwareness = 0; // time to send next awareness message
    private volatile long mFailTime = 0; // if communication fails for this time, it's interrupted


    public Communicator(Context context) {
        mMainActivity = (MainActivity) context;
        mIsRunning = false;
        mCommunicationStarted = false;
    }

    public void setRunning(boolean running) {
        this.mIsRunning = running;
    }

    @Override
    public boolean isInterrupted() {
        // Overrides Thread.isInterrupted to report communication loss, not the thread's interrupt
        // flag. Nothing in this class ever clears it.
        return mCommunicationInterrupted;
    }

    @Override
    public void run() {
        while (mIsRunning) {
            long currentTime = System.currentTimeMillis();
            // The timeout is checked only after the first message has been stored.
            if (mCommunicationStarted && (mFailTime < currentTime)) {
                // no awareness message arrived in time, communication is interrupted
                mCommunicationInterrupted = true;
            }

            // mTimeToSendAwareness starts at 0, so the first pass sends a heartbeat immediately.
            if (currentTime > mTimeToSendAwareness) {
                transmitMessage("AWARE,");
                mTimeToSendAwareness = currentTime + mSendAwareDelay;

            }
            // send one message from queue of outgoing messages
            String message = accessOutgoingMessage(null, "get");
            // The message stays queued until its PING arrives, so a lost message or lost PING is
            // resent on every pass.
            if (message != null) {
                transmitMessage(message);
            }

            try {
                sleep(mTimeDelay);
            } catch (InterruptedException e) {
                Log.d(Common.TAG, "Communicator thread interrupted");
            }
        }
    }

    /**
     * Sends message with its ID prepended and keeps it in the outgoing queue until it is confirmed
     * @param messageToSend this message will be added to OutgoingMessages with its token added to message
     */
    public void sendMessage(String messageToSend) {
        // The first ID is 1, matching the initial mExpectedMessageID of the receiver.
        messageToSend = Long.toString(++mOutgoingMessageID) + "," + messageToSend;
        transmitMessage(messageToSend);
        // Keyed by the ID just assigned, so a PING carrying that ID removes exactly this entry.
        accessOutgoingMessage(messageToSend, "insert");
    }

    /**
     * Saves message in a buffer queue which later can be retrieved in order received
     * @param messageReceived this message will be added to IncomingMessages with its token stripped from it
     */
    public void storeMessage(String messageReceived) {
        // if a message is stored, then communication is already initiated; the other side gets
        // mFailTimeDelay from now, as after a heartbeat, even if this first message is no heartbeat
        if (!mCommunicationStarted) {
            mFailTime = System.currentTimeMillis() + mFailTimeDelay;
        }
        mCommunicationStarted = true;
        accessIncomingMessage(messageReceived, "insert");
    }

    /**
     * Retrieves oldest message from collection of stored messages
     * @return next message in List (FIFO model), but needs check if it is not null
     */
    public String getMessage() {
        return accessIncomingMessage(null, "get");
    }

    /**
     * Function for accessing and modifying mIncomingMessages collection
     * @param messageReceived incoming message from network or outgoing message to application
     * @param op one of two options "insert" or "get", modifies and returns value in queue
     * @return Returns only in "get" operation and only if a message is available
     */
    private synchronized String accessIncomingMessage(String messageReceived, String op) {
        // Synchronized; the nested calls to accessOutgoingMessage and transmitMessage reenter the
        // same lock.
        String result = null;

        if (op.equals("insert")) {
            int commaPosition = messageReceived.indexOf(',');

            if (commaPosition != -1) {
                // AWARE is checked before any ID parsing because it carries no numeric ID. Input
                // without a comma is dropped.
                if (messageReceived.startsWith("AWARE")) {
                    // contact is fine for mFailTimeDelay, expect new awareness message
                    mFailTime = System.currentTimeMillis() + mFailTimeDelay;
                } else if ((commaPosition+5 <= messageReceived.length()) &&
                        (messageReceived.substring(commaPosition+1, commaPosition+5).equals("PING"))) {
                    // remove received ID from mOutgoingMessages
                    accessOutgoingMessage(messageReceived.substring(0,commaPosition), "remove");
                } else {
                    // handle message here, strip ID
                    long messageID = Long.valueOf(messageReceived.substring(0, commaPosition));
                    // IDs above the expected one are dropped without a PING. The sender keeps
                    // resending them until the gap is filled, which keeps delivery in order.
                    if (messageID <= mExpectedMessageID) {
                        // A duplicate is re-confirmed because the earlier PING may have been lost.
                        if (messageID < mExpectedMessageID) {
                            // already received, resend PING confirmation
                            messageReceived = messageReceived.substring(0, commaPosition) + ",PING";
                            transmitMessage(messageReceived);
                        } else { // messageID == mExpectedMessageID
                            // save next message in collection and increment for next expected message
                            mIncomingMessages.put(mExpectedMessageID, messageReceived.substring(commaPosition + 1));

                            // send message receive confirmation PING with receive ID number
                            messageReceived = messageReceived.substring(0, commaPosition) + ",PING";
                            transmitMessage(messageReceived);

                            mExpectedMessageID++;
                        }
                    }
                }
            }
        } else if (op.equals("get")) {
            // Keys are inserted in ascending ID order, so the first entry is the oldest message.
            if (!mIncomingMessages.isEmpty()) {
                result = mIncomingMessages.firstEntry().getValue();
                mIncomingMessages.remove(mIncomingMessages.firstEntry().getKey());
            }
        }

        return result;
    }

    /**
     * Function for accessing and modifying mOutgoingMessages collection
     * @param messageReceived outgoing message for storing, or ID of a confirmed message for removal
     * @param op "insert" (stores message), "get" (returns oldest message) or "remove" (removes message
     *           from OutgoingMessages)
     * @return Returns only in "get" operation and only if a message is available
     */
    private synchronized String accessOutgoingMessage(String messageReceived, String op) {
        long messageID;

        switch (op) {
            case "insert":
                mOutgoingMessages.put(mOutgoingMessageID, messageReceived);
                break;
            case "get":
                if (!mOutgoingMessages.isEmpty()) {
                    // Reading does not remove the message; only a PING does.
                    return mOutgoingMessages.firstEntry().getValue();
                }
                break;
            case "remove":
                // A non-numeric ID throws NumberFormatException. Removing an ID that is already
                // gone, as with a duplicate PING, does nothing.
                messageID = Long.valueOf(messageReceived);
                mOutgoingMessages.remove(messageID);
                break;
        }

        return null;
    }

    /**
     * Low level communication method. Sends message to all other participants in the active room
     * on unreliable mechanism.
     * @param messageToSend message that will be sent
     */
    private synchronized void transmitMessage(String messageToSend) {
        // Without an active room nothing is sent, but queued messages remain for later passes.
        if (mMainActivity.currentlyActiveRoom != null) {
            // send message to all participants in multiplayer room
            ArrayList<Participant> participants = mMainActivity.currentlyActiveRoom.getParticipants();

            for (Participant p : participants) {
                String pid = p.getParticipantId();
                if (pid.equals(mMainActivity.mMyId)) {
                    continue;
                }

                Log.d(Common.TAG, "Multiplayer message sent: " + messageToSend);
                // A failure is only logged, so the remaining participants are still tried and
                // retransmission covers the loss.
                try {
                    Games.RealTimeMultiplayer.sendUnreliableMessage(mMainActivity.mGoogleApiClient, messageToSend.getBytes(),
                            mMainActivity.currentlyActiveRoom.getRoomId(), p.getParticipantId());
                } catch (Exception e) {
                    Log.d(Common.TAG, "Problem sending message");
                }
            }
        }
    }
}
