// Stand-in for Google Play services' NodeApi: lists the watches the host connected with Wearable.addConnectedNode.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    /** A snapshot of the connected nodes (empty, with a failed status, when the client is not connected). */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final boolean ok = client.isConnected();
        final List<Node> nodes = ok ? new ArrayList<Node>(Wearable.nodes) : new ArrayList<Node>();
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            public List<Node> getNodes() {
                return nodes;
            }

            public Status getStatus() {
                return new Status(ok ? 0 : 8);
            }
        });
    }
}
