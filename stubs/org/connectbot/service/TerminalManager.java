/*
 * Stand-in for ConnectBot's TerminalManager, the bound service that holds the SSH sessions: here
 * the session to the range extender, which this stand-in plays in memory (see Relay). Opening a
 * connection broadcasts android.intent.action.sshconnect once the session is up, and a session
 * that ends without the app asking (the extender rebooting) broadcasts android.intent.action.sshdisconnect.
 */
package org.connectbot.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class TerminalManager extends Service {
	public static final String ACTION_CONNECTED = "android.intent.action.sshconnect";
	public static final String ACTION_DISCONNECTED = "android.intent.action.sshdisconnect";

	/** The open sessions; a disconnected one leaves the list. */
	public final List<TerminalBridge> bridges = new ArrayList<TerminalBridge>();
	/** Told (obj = the bridge) when a session disconnects. */
	public Handler disconnectHandler = null;
	boolean resizeAllowed = false;
	private final IBinder binder = new TerminalBinder();

	public class TerminalBinder extends Binder {
		public TerminalManager getService() {
			return TerminalManager.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setResizeAllowed(boolean resizeAllowed) {
		this.resizeAllowed = resizeAllowed;
	}

	/** The open session whose nickname (the URI's fragment) this is, or null. */
	public TerminalBridge getConnectedBridge(String nickname) {
		if (nickname == null) {
			return null;
		}
		synchronized (bridges) {
			for (TerminalBridge bridge : bridges) {
				if (nickname.equals(bridge.nickname)) {
					return bridge;
				}
			}
		}
		return null;
	}

	/** Opens a session to ssh://user@host:port/#nickname and broadcasts the connection. */
	public TerminalBridge openConnection(Uri uri) {
		if (!"ssh".equals(uri.getScheme()) || uri.getHost() == null) {
			throw new IllegalArgumentException("not an ssh URI: " + uri);
		}
		TerminalBridge bridge = new TerminalBridge(this, uri.getFragment());
		synchronized (bridges) {
			bridges.add(bridge);
		}
		bridge.relay.ReadConfigFile();
		sendBroadcast(new Intent(ACTION_CONNECTED));
		return bridge;
	}

	void onDisconnected(TerminalBridge bridge) {
		synchronized (bridges) {
			bridges.remove(bridge);
		}
		if (disconnectHandler != null) {
			disconnectHandler.obtainMessage(-1, bridge).sendToTarget();
		}
		if (!bridge.isAwaitingClose()) {
			sendBroadcast(new Intent(ACTION_DISCONNECTED));
		}
	}
}
