/*
 * Runs a ConfigTransfer upload or download on a new background thread. The LoadingView shows
 * progress from before the thread starts until the transfer returns.
 */
package com.zalderix.multylamp.ui.presenter;

import android.os.Handler;
import android.os.Looper;

import com.zalderix.multylamp.ui.firmware.ConfigTransfer;
import com.zalderix.multylamp.ui.view.LoadingView;

/**
 * Sends this phone's lamps, rooms and scenes to the lamps (upload), or asks them for theirs
 * (download), off the main thread while the view shows progress.
 */
public class ConfigTransferPresenter {
    private final LoadingView view;
    private final ConfigTransfer transfer = new ConfigTransfer();

    public ConfigTransferPresenter(LoadingView view) {
        this.view = view;
    }

    public void startUpload() {
        run(true);
    }

    public void startDownload() {
        run(false);
    }

    private void run(final boolean upload) {
        // The loading state is shown on the caller's thread, before the worker starts.
        view.showLoading();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (upload) {
                    transfer.upload(view.hostContext());
                } else {
                    transfer.download(view.hostContext());
                }
                // hideLoading goes back through a main-looper Handler because view methods must
                // run on the UI thread; it is posted only after upload or download returns.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        view.hideLoading();
                    }
                });
            }
        }).start();
    }
}
