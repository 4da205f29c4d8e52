// Stand-in for Google Play services' Wearable: the Wearable API token, its NodeApi and MessageApi, and host hooks for in-memory watches.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    static final List<Node> nodes = new CopyOnWriteArrayList<Node>();
    static final List<SentMessage> sent = new CopyOnWriteArrayList<SentMessage>();
    static final List<MessageApi.MessageListener> listeners = new CopyOnWriteArrayList<MessageApi.MessageListener>();

    /** A message this device sent to a watch. */
    public static class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }

    /** Host hook: a watch with this id (also its display name) is connected. */
    public static void addConnectedNode(String nodeId) {
        nodes.add(new Node(nodeId));
    }

    /** Host hook: every message sent to a watch so far, oldest first. */
    public static List<SentMessage> sentMessages() {
        return new ArrayList<SentMessage>(sent);
    }

    /** Host hook: a watch sends a message; every listener added with MessageApi.addListener gets it on the main thread. */
    public static void sendFromNode(String nodeId, String path, byte[] data) {
        for (MessageApi.MessageListener l : listeners) {
            MessageEvent e = new MessageEvent(nodeId, path, data == null ? new byte[0] : data.clone());
            new Handler(Looper.getMainLooper()).post(() -> l.onMessageReceived(e));
        }
    }

    /** Host hook: no watches, no sent messages, no listeners. */
    public static void reset() {
        nodes.clear();
        sent.clear();
        listeners.clear();
    }
}
