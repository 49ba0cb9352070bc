/*
 * Contract for one network-provisioning request that uses the Esptouch listener and results, plus
 * cancel and state queries for a guard that wraps the request.
 */
package com.zalderix.multylamp.ui.firmware.request;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;

public interface GuardedRequester {

	List<IEsptouchResult> request(int taskCount, String apSsid, String apBssid,
                           String apPassword, boolean isSsidHidden, int timeout,
                           IEsptouchListener listener);

	boolean isCancelled();
	void cancel();
	boolean isRunning();
	boolean isStopped();
}
