/*
 * Finds connected lamps whose firmware is older than what the app ships and streams new images to
 * them over TCP. registerUpdateReceiver must run first, so updateReceiver can collect each lamp's
 * reply into the parallel macList, ipList and dataList. checkForUpdates clears all state, sends a
 * 0x20 query to every connected lamp, and after three seconds has countUpgradableLamps sort the
 * replies into the updatable lists. Once the user confirms, startFirmwareUpdate runs once per
 * lamp: it announces the image size with a 0x21 packet and sends the image to port 8082 on its own
 * thread, and successes are counted under a lock. The context must be an Activity, because every
 * UI update casts it to one.
 */
package com.zalderix.multylamp.ui.firmware;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.FirmwareUtils;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdater implements FirmwareUpdateController {
    private Context context;
    private MessageDialog noFileDialog;
    private MessageDialog latestVersionDialog;
    private MessageDialog resultDialog;

    /**
     * These three lists are parallel, so index n in each belongs to the same reply. The receiver
     * appends to all three together and keeps one entry per MAC address.
     */
    List<String> macList = new ArrayList<String>();
    List<String> ipList = new ArrayList<String>();
    List<byte[]> dataList = new ArrayList<byte[]>();

    /**
     * A second parallel set holding the replies chosen for update, with no repeated MAC addresses.
     * checkForUpdates refills them each round.
     */
    List<String> updatableMacs = new ArrayList<String>();
    List<String> updatableIps = new ArrayList<String>();
    List<byte[]> updatableData = new ArrayList<byte[]>();

    /**
     * Reset by checkForUpdates and changed by the upload threads while they hold the lock on this
     * object.
     */
    int updatedCount = 0;
    private String updatedNames = "";

    /**
     * Builds the dialogs once so they can be shown again and again. resultDialog gets a new
     * message each time a lamp finishes.
     */
    public FirmwareUpdater(Context context) {
        this.context = context;
        noFileDialog = new MessageDialog(context);
        noFileDialog.setMessage("没有找到文件，请把文件放到SD卡根目录下，并且命名为：产品类型_颜色类型_user1.bin 和 产品类型_颜色类型_user2.bin");
        noFileDialog.setType(1);
        latestVersionDialog = new MessageDialog(context);
        latestVersionDialog.setMessage("您当前已经是最新版本 ");
        latestVersionDialog.setType(1);
        resultDialog = new MessageDialog(context);
        resultDialog.setType(1);
    }

    /**
     * Reads the reply as follows: byte 0 is the wireless config, byte 1 the color type, bytes 2
     * and 3 a big-endian version number, and byte 4 the power in watts. Next come a length byte
     * and the version text, then a length byte and the company prefix. The version text is only
     * skipped here.
     */
    private void startFirmwareUpdate(final String ip, final String mac, byte[] data) {
        int wirelessConfig = data[0] & 0xff;
        int colorType = data[1] & 0xff;
        // Example: bytes 0x01 and 0x2C give 1*256 + 44 = 300.
        int versionNum = (data[2] & 0xff) * 256 + (data[3] & 0xff);
        Log.i("", "wirelessConfig:" + wirelessConfig + "  colorType:" + colorType + "  productType:" + versionNum);
        final int power = data[4] & 0xff;
        int index = 5;
        int versionLength = data[index] & 0xff;
        index++;
        byte[] versionBytes = new byte[versionLength];
        for (int j = 0; j < versionBytes.length; j++) {
            versionBytes[j] = data[index];
            index++;
        }

        int prefixLength = data[index] & 0xff;
        index++;
        byte[] prefixBytes = new byte[prefixLength];
        for (int j = 0; j < prefixBytes.length; j++) {
            prefixBytes[j] = data[index];
            index++;
        }

        final String companyPrefix = new String(prefixBytes);
        // The firmware file name comes from the config, version number, color type and prefix. It
        // is used both as a path under app storage and as an asset name.
        final String path = FirmwareUtils.getFirmwareBinName(wirelessConfig, versionNum, colorType, companyPrefix);
        // The name is checked before any file or asset access. If it is refused, a not-found
        // dialog appears and the method returns before the size packet or progress dialog.
        if (!isRelativeChildPath(path)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog messageDialog = new MessageDialog(context);
                    messageDialog.setMessage("没有找到更新文件！");
                    messageDialog.show();
                }
            });
            return;
        }
        // A copy in app storage wins over the bundled asset, and a toast tells the user it will be
        // used.
        final File file = new File(AppFileUtils.getStoragePath(context), path);
        if (file.exists()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "检测到SD卡有更新文件，将会优先更新SD卡下的程序", Toast.LENGTH_LONG).show();
                }
            });
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "功率" + power + "W 客户信息：" + companyPrefix, Toast.LENGTH_LONG).show();
            }
        });

        // Shown on the calling thread; the upload thread dismisses it when it finishes.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("updating");
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        // The size is the file length, or for an asset the total of one full read. If the asset
        // cannot be opened, a not-found dialog is shown and length stays 0.
        long length = 0;
        if (file.exists()) {
            length = file.length();
        } else {
            try {
                InputStream is = context.getAssets().open(path);
                ByteArrayOutputStream fos = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    length += len;
                }
                is.close();
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog messageDialog = new MessageDialog(context);
                        messageDialog.setMessage("没有找到更新文件！");
                        messageDialog.show();
                    }
                });
            }
        }
        Log.i("", "file length:" + length);

        // Splits the size into four big-endian bytes. For example, 300000 gives h_h 0, h_l 4, l_h
        // 147 and l_l 224, because 4*65536 + 147*256 + 224 = 300000.
        int h_h = (int) (length / (256 * 256 * 256));
        int h_l = (int) ((length / (256 * 256)) % 256);
        int l_h = (int) ((length / 256) % 256);
        int l_l = (int) (length % 256);

        // The 0x21/0x01 packet carrying the size goes out before the TCP transfer begins.
        DataService.getInstance().send(context, mac, 0x21, 0x01, h_h, h_l, l_h, l_l);

        new Thread(new Runnable() {
            @Override
            public void run() {

                InputStream is = null;
                ByteArrayOutputStream os = null;
                Socket socket = null;
                System.out.println("begin create Socket-ip:" + ip);
                try {
                    // Connecting starts 500 ms after the size packet, and connect gives up after
                    // 3000 ms.
                    Thread.sleep(500);
                    socket = new Socket();
                    String fullIp = ip;
                    if (ip.contains("-")) {

                        fullIp = ip.split("-")[0];

                    }
                    socket.connect(new InetSocketAddress(fullIp, 8082), 3000);
                } catch (final Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog messageDialog = new MessageDialog(context);
                            messageDialog.setMessage("建立TCP连接失败，失败原因\n" + e.toString());
                            messageDialog.show();
                        }
                    });

                }

                boolean result = false;
                try {

                    // Uses the same source order as the size count, so the bytes sent come from
                    // the same image whose length was announced.
                    if (file != null && file.exists()) {

                        Log.i("", "file----" + file.getAbsolutePath());

                        is = new FileInputStream(file);
                    } else {
                        is = context.getAssets().open(path);
                    }
                    os = new ByteArrayOutputStream(1024);

                    // Sends in 1024-byte chunks. A short final chunk is copied into an array of
                    // exactly that length, so bytes left over from the previous read are not sent.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int i = 0;
                    while ((len = is.read(buffer)) != -1) {

                        os.write(buffer, 0, len);
                        if (len != buffer.length) {
                            byte[] outData = new byte[len];
                            for (int j = 0; j < outData.length; j++) {
                                outData[j] = buffer[j];
                            }
                            socket.getOutputStream().write(outData);
                        } else {
                            socket.getOutputStream().write(buffer);
                        }

                        // Pauses 1000 ms after each of the first five chunks and 150 ms after each
                        // later one. For example, a 100-chunk image takes about 5 s + 95 × 0.15 s
                        // = 19.25 s of pauses, plus the final 1 s wait.
                        try {
                            if (i < 5) {
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(150);
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        i++;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // the lamp answers "Success" when the transfer succeeded
                    byte[] isBuffer = new byte[7];
                    // One read of up to seven bytes. The result is true only if all seven reply
                    // characters arrive in this single read; a shorter read leaves zero bytes and
                    // the comparison fails.
                    socket.getInputStream().read(isBuffer);
                    String str = new String(isBuffer);
                    is.close();
                    os.close();
                    socket.close();

                    if (str.equals("Success")) {
                        result = true;
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs on both outcomes. An I/O error only leaves result false, and nothing
                // further is shown.
                pd.dismiss();

                if (result) {
                    // Lamps updated at once finish on their own threads: one counts at a time.
                    synchronized (FirmwareUpdater.this) {
                        updatedCount++;

                        // The name comes from the first lamp at this IP. If none is found, the
                        // count still goes up but no name is added.
                        List<Lamp> lampList = LampManager.getLampsByIp(ip);
                        if (lampList.size() > 0) {
                            updatedNames += lampList.get(0).getName() + " ";
                        }
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows successes out of all updatable lamps. Dismissing and showing
                            // again brings up the new text when several uploads finish one after
                            // another.
                            resultDialog.setMessage("已经更新完成" + updatedCount + "个" + "   共" + updatableMacs.size() + "个\n"
                                    + " 更新完成的为 " + updatedNames);
                            if (resultDialog.isShowing()) {
                                resultDialog.dismiss();
                            }
                            resultDialog.show();
                            Log.i("", "展示更新成功信息!!!!");
                        }
                    });


                }
            }
        }).start();

    }

    /**
     * Splits on both '/' and '\'. For example, "fw/a.bin" is accepted, while "fw/../a.bin", an
     * absolute path, null or an empty string are refused.
     */
    private static boolean isRelativeChildPath(String path) {
        if (path == null || path.isEmpty() || new File(path).isAbsolute()) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes each collected reply with the same layout as startFirmwareUpdate, but keeps the
     * version text and shows it in a toast. It compares the reply against the app's firmware
     * through FirmwareUtils, fills the updatable lists, and returns how many replies compared as
     * older.
     */
    private int countUpgradableLamps() {
        int upgradableLampCount = 0;
        for (int n = 0; n < dataList.size(); n++) {
            byte[] dataByte = dataList.get(n);
            int wirelessConfig = dataByte[0] & 0xff;
            int colorType = dataByte[1] & 0xff;
            final int productType = (dataByte[2] & 0xff) * 256 + (dataByte[3] & 0xff);
            Log.i("", "wirelessConfig:" + wirelessConfig + "  colorType:" + colorType + "  productType:" + productType);
            int power = dataByte[4];
            int index = 5;
            int versionLength = dataByte[index] & 0xff;
            index++;
            byte[] versionBytes = new byte[versionLength];
            for (int j = 0; j < versionBytes.length; j++) {
                versionBytes[j] = dataByte[index];
                index++;
            }
            final String version = new String(versionBytes);

            int prefixLength = dataByte[index] & 0xff;
            index++;
            byte[] prefixBytes = new byte[prefixLength];
            for (int j = 0; j < prefixBytes.length; j++) {
                prefixBytes[j] = dataByte[index];
                index++;
            }
            final String companyPrefix = new String(prefixBytes);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(context, context.getString(R.string.LampType) + version + "-" + productType, Toast.LENGTH_LONG).show();
                }
            });

            // A negative comparison marks the lamp for update and a positive one shows a toast
            // asking for a newer app. Zero does nothing. The same comparison is computed twice,
            // once for each test.
            if (FirmwareUtils.compareFirmwareVersion(productType, colorType, version, companyPrefix) < 0) {
                upgradableLampCount++;
                String mac = macList.get(n);
                String ip = ipList.get(n);

                if (!updatableMacs.contains(mac)) {
                    updatableMacs.add(mac);
                    updatableIps.add(ip);
                    updatableData.add(dataList.get(n));
                }
            }
            if (FirmwareUtils.compareFirmwareVersion(productType, colorType, version, companyPrefix) > 0) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "硬件版本高于APP版本，请升级APP", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return upgradableLampCount;
    }

    private IntentFilter createUpdateFilter() {
        return new IntentFilter("com.zalderix.multylamp.service.ACTION_GET_UPDATE_INFO");
    }

    /**
     * Reads the mac, ip and data extras. Only the first reply from each MAC address is kept, so
     * repeated answers in one round cannot add the same lamp twice.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mac = intent.getStringExtra("mac");
            String ip = intent.getStringExtra("ip");
            byte[] data = intent.getByteArrayExtra("data");
            if (macList.contains(mac)) {
                return;
            } else {
                macList.add(mac);
                ipList.add(ip);
                dataList.add(data);
            }
        }
    };

    /**
     * Must run before checkForUpdates, or the replies are never collected. Each unregister has to
     * match an earlier register, because Android throws for a receiver that is not registered.
     */
    @Override
    public void registerUpdateReceiver() {
        context.registerReceiver(updateReceiver, createUpdateFilter());
    }

    @Override
    public void unregisterUpdateReceiver() {
        context.unregisterReceiver(updateReceiver);
    }


    /**
     * Clears every list and counter from the last round, queries the lamps, and waits three
     * seconds before judging the replies. Replies that come after that window are not counted in
     * this round, and the next call clears them.
     */
    @Override
    public void checkForUpdates() {
        //发送报文
        macList.clear();
        ipList.clear();
        dataList.clear();
        updatableMacs.clear();
        updatableIps.clear();
        updatableData.clear();
        updatedCount = 0;
        updatedNames = "";
        for (int i = 0; i < LampManager.allLamps.size(); i++) {
            Lamp tempLamp = LampManager.allLamps.get(i);
            if (tempLamp.isConnected()) {
                // Only connected lamps get the 0x20/0x00 query, so lamps that are offline are
                // never offered an update.
                DataService.getInstance().send(context, tempLamp.getMac(), 0x20, 0X00);
            }
        }

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.show();
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();


                final int updatableNum = countUpgradableLamps();
                // An empty macList is tested first, so "no replies" and "all lamps current" give
                // different dialogs.
                if (macList.size() == 0) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog messageDialog = new MessageDialog(context);
                            messageDialog.setMessage("未获取到硬件版本信息 ");
                            messageDialog.setType(1);
                            messageDialog.show();
                        }
                    });
                } else if (updatableNum == 0) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            latestVersionDialog.show();
                        }
                    });

                } else if (updatableNum > 0) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog dialog = new MessageDialog(context);
                            dialog.setMessage("有" + updatableNum + "个灯具可以更新，是否更新？");
                            dialog.setType(2);
                            dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // Each confirmed lamp gets its own progress dialog and upload
                                    // thread, so the updates run at the same time and report one
                                    // by one through resultDialog.
                                    for (int i = 0; i < updatableMacs.size(); i++) {
                                        startFirmwareUpdate(updatableIps.get(i), updatableMacs.get(i), updatableData.get(i));
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }
        }, 3000);
    }
}
