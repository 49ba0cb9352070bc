package com.zalderix.multylamp.ui.firmware.request;

import com.b.a.a.c_2;
import com.b.a.a.d_2;

import java.util.List;

/**
 * After cancel, request may return null.
 */
public interface Requester {

	List<d_2> request(int numSends,String packageName, String service,
                           String transferContext, boolean udp, int timeout,
                           c_2 cb);

	boolean isCancelled();
	void cancel();
}
