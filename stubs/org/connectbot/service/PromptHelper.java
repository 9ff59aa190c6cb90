/*
 * Stand-in for ConnectBot's PromptHelper, through which a session asks its user questions (host
 * key, password). The range extender session asks none; it keeps the handler it is given.
 */
package org.connectbot.service;

import android.os.Handler;

public class PromptHelper {
	private Handler handler = null;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
