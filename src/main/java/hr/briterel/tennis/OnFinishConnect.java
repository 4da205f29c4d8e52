/*
 * Callback that receives the Socket.IO socket once a connection finishes.
 */
package hr.briterel.tennis;

import com.github.nkzawa.socketio.client.Socket;

public interface OnFinishConnect {
	void afterConnection(Socket socket);
}
