package com.zalderix.multylamp.ui.firmware.request;

import android.content.Context;

import com.MyApplication;
import com.b.a.a.b_2;
import com.b.a.a.c_2;
import com.b.a.a.d_2;
import com.b.a.a.e;

import java.util.List;

public class SocketRequester implements Requester {

	private e task;
	private final Object lock = new Object();
	private volatile boolean cancelled;

	@Override
	public List<d_2> request(int deviceNum,String packageName, String className,
                               String transferContext, boolean udp, int timeout,
                               c_2 requestCallback) {

		// The cancelled check and task creation share the lock with cancel. Once cancelled, every
		// later request returns null.
		synchronized (lock) {
			if(cancelled) {
				return null;
			}
			Context context = MyApplication.getInstance().getApplicationContext();
			task = new b_2(packageName,className,
					transferContext,udp, timeout,context);
			task.a(requestCallback);
		}

		// Runs outside the lock so that cancel can proceed while a request is in progress.
		return task.a(deviceNum);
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
				task.a();
			}
			// Never reset, so a cancelled instance cannot be reused.
			cancelled = true;
		}
	}

}
