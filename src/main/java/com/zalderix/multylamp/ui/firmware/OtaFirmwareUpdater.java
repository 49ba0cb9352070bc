/*
 * Runs a firmware update round over three shared collections. checkForUpdates clears them and
 * sends command 0x20 to each connected lamp. updateReceiver lists the macs whose update-info reply
 * starts with a nonzero byte. After delayMs, the count decides between an up-to-date notice and a
 * confirm prompt. Confirming calls startUpdate, which sends command 0x22 to every listed mac and
 * opens a dialog backed by UpdateListAdapter. Progress broadcasts and a periodic timer keep that
 * list current. registerUpdateReceiver must precede checkForUpdates for replies to count, and
 * unregisterUpdateReceiver stops both the receiver and the timer.
 */
package com.zalderix.multylamp.ui.firmware;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.v7.app.AppCompatDialog;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.ViewCache;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queries connected lamps for firmware updates, asks the user to start them, then shows per-device
 * progress. The context must be an Activity, because UI work is posted through runOnUiThread on a
 * cast to Activity.
 */
public class OtaFirmwareUpdater implements FirmwareUpdateController {
    /**
     * A row whose progress is below 100 and whose device has not reported for longer than this is
     * shown as timed out.
     */
    private final int timeoutMs = 30000;
    /**
     * How long checkForUpdates waits for update-info replies before counting them.
     */
    private final int delayMs = 15000;
    private final String tag = OtaFirmwareUpdater.class.getSimpleName();
    /**
     * macs of devices that need to update firmware.
     */
    List<String> updatingMacs = new ArrayList<>();
    /**
     * Map macs of updating devices to their progress.
     */
    Map<String, Integer> progressByMac = new HashMap<>();
    /**
     * Map macs of updating devices to their lately update time,
     * used to detect timed-out updates
     */
    Map<String, Long> lastUpdateTimeByMac = new HashMap<>();
    /**
     * Used for sends, receiver registration, dialogs and inflation, and cast to Activity for
     * runOnUiThread.
     */
    private Context context;
    /**
     * Created once, so every dialog opened by startUpdate shows the same shared lists.
     */
    private UpdateListAdapter adapter;
    /**
     * Started in the constructor. Once unregisterUpdateReceiver cancels it, this instance's
     * periodic refresh ends for good.
     */
    private Timer timer;
    /**
     * When true, checkForUpdates shows no waiting dialog and no up-to-date notice. Whether a found
     * update is still prompted depends on allowPrompt.
     */
    private boolean quiet;
    /**
     * Only consulted while quiet is true.
     */
    private boolean allowPrompt;

    public OtaFirmwareUpdater(Context context) {
        this.context = context;
        adapter = new UpdateListAdapter();
        timer = new Timer();
        // Refreshes the list every 8000 ms after a 1000 ms delay, so timeout labels appear even
        // when no progress broadcast arrives. The Timer runs on its own thread, so the refresh is
        // posted to the UI thread. unregisterUpdateReceiver cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (adapter != null)
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
            }
        }, 1000, 8000);
    }

    @Override
    public void checkForUpdates() {
        // Clearing first means each check counts only the devices that answer this round.
        updatingMacs.clear();
        progressByMac.clear();
        lastUpdateTimeByMac.clear();
        for (int i = 0; i < LampManager.allLamps.size(); i++) {
            Lamp lamp = LampManager.allLamps.get(i);
            // Only connected lamps are queried, so a disconnected lamp can never be listed.
            if (lamp.isConnected()) {
                // Sends command 0x20 with value 0. Lamps are visited one by one, so a mac shared
                // by several lamps is sent to once per lamp.
                DataService.getInstance().send(context, lamp.getMac(), 0x20, 0);
            }
        }

        // Created even when quiet. It is then never shown, and the isShowing check below skips
        // dismissing it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (!quiet)
            progressDialog.show();

        try {
            // new Handler() binds to the calling thread's looper, so checkForUpdates must run on a
            // thread that has one, normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // updateReceiver adds devices during the wait. Replies that arrive after
                    // delayMs are not counted in this prompt.
                    final int size = updatingMacs.size();
                    if (size == 0) {
                        // When quiet, finding nothing is silent, whatever allowPrompt is.
                        if (!quiet)
                            try {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog messageDialog = new MessageDialog(context);
                                        messageDialog.setMessage(context.getString(R.string.NewestVersion));
                                        // Type 1 shows only the confirm button.
                                        messageDialog.setType(1);
                                        messageDialog.show();
                                    }
                                });
                            } catch (Exception e) {
                            }
                    } else if (size > 0) {
                        // Prompts when not quiet, or when quiet with allowPrompt true. Quiet with
                        // allowPrompt false shows nothing.
                        if (quiet && allowPrompt
                                || !quiet) {
                            try {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog messageDialog = new MessageDialog(context);
                                        // For example, if three devices answered, the message
                                        // reads "3 " followed by the IsUpdate text.
                                        messageDialog.setMessage(size + " " + context.getString(R.string.IsUpdate));
                                        // Type 2 keeps Cancel, which closes the prompt without
                                        // starting any update.
                                        messageDialog.setType(2);
                                        messageDialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                // Passes the field list itself, so devices added
                                                // after the prompt was shown are also started.
                                                startUpdate(updatingMacs);
                                            }
                                        });
                                        messageDialog.show();
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }, delayMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    @Override
    public void registerUpdateReceiver() {
        // One receiver handles both the update-info and progress actions, which
        // createReceiverFilter supplies.
        context.registerReceiver(updateReceiver, createReceiverFilter());
    }

    public void setAllowPrompt(boolean allowPrompt) {
        this.allowPrompt = allowPrompt;
    }

    @Override
    public void unregisterUpdateReceiver() {
        context.unregisterReceiver(updateReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so registerUpdateReceiver must have been called first.
        timer.cancel();
    }

    /**
     * Sends the start command to each device and stamps the time, so a device that never reports
     * progress still times out after timeoutMs.
     */
    private void startUpdate(List<String> updatingMacs) {
        for (int i = 0; i < updatingMacs.size(); i++) {
            DataService.getInstance().send(context, updatingMacs.get(i), 0x22, 255);
            lastUpdateTimeByMac.put(updatingMacs.get(i), System.currentTimeMillis());
        }

        // A fresh dialog is opened on each confirm, all backed by the one shared adapter.
        final Dialog dialog = new AppCompatDialog(context, R.style.dialog);
        dialog.setTitle(context.getString(R.string.UpdateHardware));
        // The dialog can only be closed with the OK button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_updating);
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * A receiver registered on a context runs on the main thread, so it touches the lists and the
     * adapter directly without posting.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(
                    "com.zalderix.multylamp.service.ACTION_GET_UPDATE_INFO")) {
                Log.d(tag, "getUpdateInfo");
                String mac = intent.getStringExtra("mac");
                byte[] data = intent.getByteArrayExtra("data");
                // Broadcasts without a mac or a payload are dropped.
                if (mac == null || data == null || data.length < 1) {
                    return;
                }
                // Any nonzero first byte lists the device. The contains check keeps a device that
                // answers twice from being listed twice.
                int update = data[0] & 0xff;
                if (update != 0 && !updatingMacs.contains(mac)) {
                    updatingMacs.add(mac);
                    progressByMac.put(mac, 0);
                }
            } else if (action.equals(
                    "com.zalderix.multylamp.service.ACTION_GET_UPDATE_PROGRESS")) {
                String mac = intent.getStringExtra("mac");
                byte[] data = intent.getByteArrayExtra("data");
                if (mac == null || data == null || data.length < 1) {
                    return;
                }
                // Read unsigned, giving 0 to 255. The adapter shows exactly 100 as done and
                // anything above 100 as failed.
                int progress = data[0] & 0xff;
                // Progress for a mac that is not in updatingMacs is stored but never shown,
                // because rows come from updatingMacs.
                progressByMac.put(mac, progress);
                lastUpdateTimeByMac.put(mac, System.currentTimeMillis());
                // Redraws at once, so the new percent, done or failed label appears without
                // waiting for the timer.
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Both actions share one filter. onReceive tells them apart by the action string.
     */
    private IntentFilter createReceiverFilter() {
        IntentFilter filter = new IntentFilter(
                "com.zalderix.multylamp.service.ACTION_GET_UPDATE_INFO");
        filter.addAction("com.zalderix.multylamp.service.ACTION_GET_UPDATE_PROGRESS");
        return filter;
    }

    /**
     * One row per mac in updatingMacs, in the order the devices answered.
     */
    class UpdateListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts every listed mac, including those that have not yet reported any progress.
            return updatingMacs.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads the lists by position, so items and ids are not used by the rows.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_update, parent, false);
            }
            ProgressBar progressBar = (ProgressBar) ViewCache.findCachedView(convertView,
                    R.id.progressBar);
            TextView tvProgress = (TextView) ViewCache.findCachedView(convertView,
                    R.id.progress);

            // Unboxing relies on every listed mac having been given a progress entry of 0 when it
            // was added.
            int progress = progressByMac.get(updatingMacs.get(position));
            progressBar.setProgress(progress);

            // The row is named after the first lamp found with this mac. If none is found, the
            // name is empty and the row begins with a space.
            List<Lamp> lamps = LampManager.getLampsByMac(updatingMacs.get(position));
            String name = "";
            if (lamps.size() > 0)
                name = lamps.get(0).getName();

            // For example, a lamp named Desk at progress 42 reads "Desk 42%" until one of the
            // checks below overrides the text.
            tvProgress.setText(name + " " + progress + "%");
            // Done and failed replace the whole text, name included. For example, 100 shows Done,
            // and 101 or 255 shows failed.
            if (progress == 100) {
                tvProgress.setText(context.getString(R.string.Done));
            } else if (progress > 100) {
                tvProgress.setText(context.getString(R.string.failed));
            }

            // Null until startUpdate or a progress broadcast stamps the mac, so a row cannot time
            // out before the update has started.
            Long lateUpdateTime = lastUpdateTimeByMac.get(updatingMacs.get(position));
            if (lateUpdateTime != null) {
                // Example: last report at t=10000 ms. At t=40001 the gap is 30001, which is more
                // than 30000, so the row reads timed out.
                if (progress < 100
                        && (System.currentTimeMillis() - lateUpdateTime) > timeoutMs) {
                    // Only rows still below 100 can time out, so Done and failed labels are never
                    // overwritten by the timeout text.
                    tvProgress.setText(name + " " + context.getString(R.string.TimeOut));
                }
            }
            return convertView;
        }
    }
}
