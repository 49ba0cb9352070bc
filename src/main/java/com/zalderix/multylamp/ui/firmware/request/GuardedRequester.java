package com.zalderix.multylamp.ui.firmware.request;

import com.b.a.a.c_2;
import com.b.a.a.d_2;

import java.util.List;

/**
 * Requester plus busy state. Request returns null when another request is already running.
 */
public interface GuardedRequester {

	List<d_2> request(int numSends, String packageName, String service,
                           String transferContext, boolean udp, int timeout,
                           c_2 cb);

	boolean isCancelled();
	void cancel();
	boolean isRunning();
	boolean isStopped();
}
