package com.zalderix.multylamp.ui.firmware.request;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;

/**
 * After cancel, request may return null.
 */
public interface Requester {

	List<IEsptouchResult> request(int numSends,String packageName, String service,
                           String transferContext, boolean udp, int timeout,
                           IEsptouchListener cb);

	boolean isCancelled();
	void cancel();
}
