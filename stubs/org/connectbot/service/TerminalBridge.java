/*
 * Stand-in for ConnectBot's TerminalBridge: one SSH session, here to the range extender that
 * Relay plays in memory. It keeps the members the range extender code uses.
 */
package org.connectbot.service;

public class TerminalBridge {
	public final String nickname;
	public final PromptHelper promptHelper = new PromptHelper();
	/** The session's commands on the extender's wireless config. */
	public final Relay relay = new Relay(this);
	private final TerminalManager manager;
	private boolean disconnected = false;
	private boolean awaitingClose = false;

	TerminalBridge(TerminalManager manager, String nickname) {
		this.manager = manager;
		this.nickname = nickname;
	}

	/**
	 * Ends the session. An immediate disconnect marks the bridge as awaiting close; either way the
	 * manager drops it and tells its disconnect handler.
	 */
	public void dispatchDisconnect(boolean immediate) {
		synchronized (this) {
			if (disconnected && !immediate) {
				return;
			}
			disconnected = true;
			awaitingClose = immediate;
		}
		manager.onDisconnected(this);
	}

	public synchronized boolean isAwaitingClose() {
		return awaitingClose;
	}

	synchronized boolean isConnected() {
		return !disconnected;
	}
}
