/*
 * Runs one Esptouch request with the access point's SSID, BSSID and password, reports progress
 * through the listener, and lets another thread cancel it.
 */
package com.zalderix.multylamp.ui.firmware.request;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;

public interface Requester {

	List<IEsptouchResult> request(int taskCount,String apSsid, String apBssid,
                           String apPassword, boolean isSsidHidden, int timeout,
                           IEsptouchListener listener);

	boolean isCancelled();
	void cancel();
}
