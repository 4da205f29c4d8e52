// Stand-in for Google Play services' MessageApi: records messages sent to connected watches and registers and removes listeners for messages from them.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    /** Status code of a message to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
    }

    /** Recorded (see Wearable.sentMessages) with status 0 if the node is connected, else status TARGET_NODE_NOT_CONNECTED. */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        boolean connected = false;
        for (Node n : Wearable.nodes) {
            connected |= n.getId().equals(nodeId);
        }
        if (connected) {
            Wearable.sent.add(new Wearable.SentMessage(nodeId, path, data.clone()));
        }
        final Status status = new Status(connected ? 0 : TARGET_NODE_NOT_CONNECTED);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        Wearable.listeners.add(listener);
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        Wearable.listeners.remove(listener);
        return new PendingResult<Status>(new Status(0));
    }
}
