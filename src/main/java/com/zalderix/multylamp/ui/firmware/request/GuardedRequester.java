package com.zalderix.multylamp.ui.firmware.request;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;

/**
 * Requester plus busy state. Request returns null when another request is already running.
 */
public interface GuardedRequester {

	List<IEsptouchResult> request(int numSends, String packageName, String service,
                           String transferContext, boolean udp, int timeout,
                           IEsptouchListener cb);

	boolean isCancelled();
	void cancel();
	boolean isRunning();
	boolean isStopped();
}
