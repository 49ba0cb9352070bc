/*
 * Runs an EsptouchTask built with the application context, with a cancel that can reach a task
 * that is already running.
 */
package com.zalderix.multylamp.ui.firmware.request;

import android.content.Context;

import com.MyApplication;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;

import java.util.List;

public class SocketRequester implements Requester {

	private IEsptouchTask task;
	private final Object lock = new Object();
	private volatile boolean cancelled;

	@Override
	public List<IEsptouchResult> request(int taskCount,String apSsid, String apBssid,
                               String apPassword, boolean isSsidHidden, int timeout,
                               IEsptouchListener listener) {

		// The lock orders task creation against cancel. A cancel before this block makes request
		// return null, and a cancel after it interrupts the task already stored.
		synchronized (lock) {
			if(cancelled) {
				return null;
			}
			Context context = MyApplication.getInstance().getApplicationContext();
			task = new EsptouchTask(apSsid,apBssid,
					apPassword,isSsidHidden, timeout,context);
			task.setEsptouchListener(listener);
		}

		// Runs outside the lock, so cancel can take the lock and interrupt the task while this
		// call blocks.
		return task.executeForResults(taskCount);
	}

	@Override
	public boolean isCancelled() {
		synchronized(lock) {
			return cancelled;
		}
	}

	@Override
	public void cancel() {
		synchronized(lock) {
			if(task != null) {
				task.interrupt();
			}
			// The flag is never cleared, so a cancelled instance refuses every later request.
			cancelled = true;
		}
	}

}
