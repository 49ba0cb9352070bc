/*
 * Wraps a SocketRequester so that at most one request runs at a time across every RequestGuard,
 * and passes cancellation on to the wrapped requester.
 */
package com.zalderix.multylamp.ui.firmware.request;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestGuard implements GuardedRequester {

	/**
	 * Static, so every instance shares it, and isRunning reports a request from any instance.
	 */
	private static final AtomicBoolean busy = new AtomicBoolean(false);
	private AtomicBoolean stopped;
	private Requester requester;

	public RequestGuard() {
		stopped = new AtomicBoolean(false);
		requester = new SocketRequester();
	}

	@Override
	public List<IEsptouchResult> request(int taskCount, String apSsid,
                               String apBssid, String apPassword, boolean isSsidHidden,
                               int timeout, IEsptouchListener listener) {
		// Checked and set in one step, so two callers can't both pass.
		if (!busy.compareAndSet(false, true)){
			// A caller that finds a request already running gets null at once instead of waiting.
			return null;
		}
		try {
			return requester.request(taskCount, apSsid,
					apBssid, apPassword, isSsidHidden, timeout, listener);
		} finally {
			// Cleared even when the request throws.
			busy.set(false);
		}
	}

	@Override
	public boolean isCancelled() {
		return requester.isCancelled();
	}

	@Override
	public void cancel() {
		requester.cancel();
	}

	@Override
	public boolean isRunning() {
		return busy.get();
	}

	@Override
	public boolean isStopped() {
		return stopped.get();
	}

}
