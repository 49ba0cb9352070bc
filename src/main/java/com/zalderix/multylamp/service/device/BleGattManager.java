/*
 * Keeps BLE GATT links to every saved lamp and moves bytes both ways over them. Addresses wait in
 * a pending queue and are connected one at a time: each connect leads to a callback, and service
 * discovery then marks the lamp ready and starts the next connect. Outgoing data goes through a
 * single write slot shared by all lamps, guarded by the writable flag. Bytes that can't go now
 * wait in a per-lamp ring buffer and leave 18 at a time as each write is confirmed. The last
 * packet per lamp is kept for resending, and a lost link starts a retry loop that runs until the
 * lamp is ready again or the manager is destroyed.
 */
package com.zalderix.multylamp.service.device;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.helper.ByteRingBuffer;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.activity.BLEDeviceListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs on the service context given to attachService, which must be called before any connect or
 * write, because it sets up the adapter and receiver.
 */
public class BleGattManager extends DeviceMessageHandler {
    private static final String logTag = "b";

    /**
     * Set once by initBluetooth; connect reads it to count the links the system already holds.
     */
    private BluetoothManager bluetoothManager;
    /**
     * broadcastCharacteristic uses this to decide whether to send a value as text or as text plus
     * hex.
     */
    public static final UUID characteristicUuid = BleUtils.WRITE_CHARACTERISTIC_UUID;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Read by every reconnect loop; disconnectAll clears it, so each loop ends after its current
     * sleep.
     */
    private boolean isRunning = true;
    /**
     * One GATT object per lamp address, replaced on each connect; flushBuffer walks its keys to
     * pick a lamp to serve.
     */
    private Map<String, BluetoothGatt> gattMap = new HashMap<String, BluetoothGatt>();
    /**
     * 1 once connect has started a link, 2 once discovery found both the write and notify
     * characteristics, 0 after a disconnect; only 2 lets buffered bytes be sent.
     */
    private Map<String, Integer> connectionStates = new HashMap<>();
    /**
     * Filled during service discovery; writePacket silently skips a lamp whose entry is missing.
     */
    public Map<String, BluetoothGattCharacteristic> writeCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
    /**
     * Largest single write; longer frames go through the ring buffer and leave in pieces of this
     * size.
     */
    private final int packetSize = 18;
    private GattCallback gattCallback;

    public BleGattManager(Context context) {
        super(context);
    }

    /**
     * Needs initBluetooth to have set the adapter first; found devices come back as ACTION_FOUND
     * broadcasts, which the receiver takes no action on.
     */
    @Override
    public void searchDevices() {
            bluetoothAdapter.startDiscovery();
    }

    // A thread per lost lamp, so a lamp that stays away doesn't hold up the others' retries.
    ExecutorService reconnectExecutor = Executors.newCachedThreadPool();
    /**
     * Single thread, so per-byte buffer writes and the flush task queued after them run in submit
     * order.
     */
    ExecutorService bufferExecutor = Executors.newSingleThreadExecutor();
    ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Lamps are loaded before connectAllLamps reads their MAC addresses, and the receiver is
     * registered before any connect so that adapter-state broadcasts are not missed.
     */
    @Override
    public void attachService(Service service) {
        this.context = service;
        LampManager.loadLampsFromDB(service);
        System.out.println("Cache.allLamps.size:" + LampManager.allLamps.size());
        service.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_NewLampAdded"));

        initBluetooth();

        // From Android 13, a receiver registered at runtime must declare whether it is exported;
        // this one only serves in-app and system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(receiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(receiver, buildIntentFilter());
        }

        //connect to all lamps
        connectAllLamps();
    }

    public void putWriteCharacteristic(String address, BluetoothGattCharacteristic characteristic){
        this.writeCharacteristics.put(address,characteristic);
    }

    /**
     * Does nothing once disconnectAll has cleared the adapter, or for an address without a GATT
     * object.
     */
    public void enableNotification(String address, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        // The client config descriptor is written for the notify characteristic, so the lamp starts
        // notifying. Any other characteristic gets only the local notification switch.
        if (BleUtils.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(UUID.fromString(BleUtils.CLIENT_CONFIG_DESCRIPTOR));
            bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
        }
    }

    /**
     * One instance per connect call, bound to a single address, so every callback knows which lamp
     * and which map entries it affects.
     */
    class GattCallback extends BluetoothGattCallback {
        private String deviceAddress;

        public GattCallback(String deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed attempt for a queued lamp rotates the queue: pending [A, B] with A failing
            // becomes [B, A], and B is tried next.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if(pendingAddresses.size()>0 && pendingAddresses.contains(this.deviceAddress)){
                    pendingAddresses.remove(this.deviceAddress);
                    pendingAddresses.add(this.deviceAddress);
                    connect(pendingAddresses.get(0));
                }
            }
            String intentAction;
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(logTag, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(logTag, "Attempting to start service");
                // The result comes back in onServicesDiscovered, which finishes setup for this
                // lamp.
                gattMap.get(this.deviceAddress).discoverServices();
            }
            // Lamps sharing this MAC are all marked offline, and listeners hear of the loss before
            // the retry starts.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = "com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED";
                connectionStates.put(this.deviceAddress, 0);
                // A write to this lamp still in flight gets no callback now: the others may write.
                if (this.deviceAddress.equals(writingAddress)) {
                    writable = true;
                }
                Log.i(logTag, "Disconnected from GATT server.");

                List<Lamp> lamps = LampManager.getLampsByMac(this.deviceAddress);
                for (int i = 0; i < lamps.size(); i++) {
                    lamps.get(i).setConnected(false);
                }
                broadcastAction(intentAction);

                // The old GATT object is closed here; each retry's connect builds a new one.
                gattMap.get(this.deviceAddress).close();
                reconnectExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Retries every 6 seconds until discovery sets the state to 2, or until
                        // disconnectAll stops every loop.
                        while (connectionStates.get(deviceAddress) != 2 && isRunning) {
                            connect(deviceAddress);
                            // reconnect
                            try {
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.zalderix.multylamp.service.ACTION_GATT_SERVICES_DISCOVERED");

                // Reads the services the stack cached during this discovery.
                List<BluetoothGattService> gattServices = getGattServices(this.deviceAddress);
                BleUtils.logError("gattServices.length:" + gattServices.size());
                for (BluetoothGattService gattService : gattServices) {
                    BleUtils.logError("gattServices.uuid:" + gattService.getUuid().toString());
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    BleUtils.logError("gattCharacteristics.size:" + gattCharacteristics.size());
                    // Counted per service, so the lamp is ready only if one service holds both the
                    // write and notify characteristics.
                    int count = 0;
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        String uuid = gattCharacteristic.getUuid().toString();
                        BleUtils.logError("gattCharacteristic.getUuid():" + uuid);
                        if(uuid.equalsIgnoreCase(BleUtils.WRITE_CHARACTERISTIC_UUID.toString())){
                            BleUtils.logError("找到固定UUID的发送服务");
                            putWriteCharacteristic(this.deviceAddress,gattCharacteristic);
                            count ++;
                        } else if(uuid.equalsIgnoreCase(BleUtils.NOTIFY_CHARACTERISTIC_UUID.toString())){
                            BleUtils.logError("找到固定UUID的接收服务");
                            enableNotification(this.deviceAddress,gattCharacteristic, true);
                            count ++;
                        }

                    }
                    // Ready: writes are allowed again, the last packet kept for this lamp is sent
                    // again, and a command is sent shortly after.
                    if(count >= 2){
                        connectionStates.put(this.deviceAddress, 2);
                        broadcastAction("com.zalderix.multylamp.service.ACTION_GATT_CONNECTED");
                        writable = true;
                        resendBackup(this.deviceAddress);
                        // A separate thread, so the 30 ms pause doesn't hold up the callback
                        // thread that delivers the write results.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(30);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                DataService.getInstance().send(context, deviceAddress, 228, 0);
                            }
                        }).start();
                    }
                }
                // Once per discovery, whatever the number of services: the head of the pending
                // queue is moved to the connected list, and only then is the next address
                // connected. Connections therefore start one at a time.
                synchronized (BleGattManager.this){
                    if(pendingAddresses.size() > 0){
                        connectedAddresses.add(pendingAddresses.get(0));
                        pendingAddresses.remove(0);
                    }
                    if(pendingAddresses.size()>0){
                        connect(pendingAddresses.get(0));
                    }
                }
            } else {
                Log.w(logTag, "onServicesDiscovered received: " + status);
            }
        }

        /**
         * Each write result frees the shared slot or repeats the same packet; one packet is sent
         * per confirmed write.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {//写入失败
                BleUtils.logError("蓝牙写入失败");
                // 立即重新发送
                resendBackup(this.deviceAddress);
            } else {//写入成功
                System.out.println("--------ble write success----- status:" + status);
                // writeable
                writable = true;
                // Sends at most one more packet; the next flush waits for that packet's own
                // confirmation.
                flushBuffer();
            }
        }

        /**
         * Incoming bytes are broadcast to listeners, logged, and then handed to the inherited
         * reader for this lamp.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic("com.zalderix.multylamp.service.ACTION_DATA_AVAILABLE", characteristic);

            if (characteristic.getValue() != null) {
                byte[] receivedBytes = characteristic.getValue();
                System.out.println("ble收到数据：" + BleUtils.toHexString(receivedBytes));

                AppFileUtils.writeLog(context, "ble收到数据：" + BleUtils.toHexString(receivedBytes));

                // The length of the whole array is passed, so every byte of the notification is
                // fed in.
                feedBuffer(this.deviceAddress, receivedBytes.length, receivedBytes);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            System.out.println("rssi = " + rssi);
        }
    }

    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // A value from the write characteristic is sent as text decoded from offset 0; any other
        // value is sent as raw text, a newline, then hex bytes such as "0A FF ".
        if (characteristicUuid.equals(characteristic.getUuid())) {
            intent.putExtra("com.zalderix.multylamp.service.EXTRA_DATA", characteristic.getStringValue(0));
        } else {
            final byte[] receivedBytes =  characteristic.getValue();
            // A null or empty value adds no extra, but the broadcast is still sent.
            if (receivedBytes != null && receivedBytes.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(receivedBytes.length);
                for(byte temp:receivedBytes)
                    stringBuilder.append(String.format("%02X ", temp));
                intent.putExtra("com.zalderix.multylamp.service.EXTRA_DATA", new String(receivedBytes) + "\n" + stringBuilder.toString());
            }
        }
        context.sendBroadcast(intent);
    }

    /**
     * The only place a write is started; it takes the shared slot and keeps the packet until a
     * write succeeds or the lamp is ready again.
     */
    private void writePacket(byte[] b, String deviceAddress){
        BluetoothGattCharacteristic gattCharacteristic = writeCharacteristics.get(deviceAddress);
        BluetoothGatt gatt = gattMap.get(deviceAddress);
        if(gattCharacteristic != null && gatt != null){
            // The slot is taken before the write is issued, so a writeData call arriving in
            // between sends its bytes to the buffer.
            writable = false;
            writingAddress = deviceAddress;
            gattCharacteristic.setValue(b);
            // Stores this array as the resend copy; a later packet to the same lamp replaces it.
            backupData.put(deviceAddress, b);
            gatt.writeCharacteristic(gattCharacteristic);
            BleUtils.logError(deviceAddress + "发送数据："+BleUtils.toHexString(b));
            AppFileUtils.writeLog(context, deviceAddress + "发送数据："+BleUtils.toHexString(b));
        }
        else
            BleUtils.logError(deviceAddress + "发送数据错误！mBluetoothGatt==null 或者 mNotifyCharacteristic==null");
    }

    // 准备手机要接收广播消息 过滤器
    private static IntentFilter buildIntentFilter() {
        // Covers the app's connect, send and switch-lamp actions, plus device-found and
        // adapter-state system events.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_DATA_SEND");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GATT_CONNECT");
        intentFilter.addAction("com.zalderix.lamp.services.ACTION_CHANGE_BLE");
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    //集中处理发送多条指令的情况
    private boolean writable = true;//是否可以发送数据）
    private String writingAddress;//the lamp whose write is in flight while writable is false
    private Map<String, ByteRingBuffer> sendBuffers = new HashMap<>();//发送缓存buffers
    private List<String> pendingAddresses = new ArrayList<>();//要连接的蓝牙地址
    private List<String> connectedAddresses = new ArrayList<>();//已连接成功的蓝牙地址
    /**
     * Last packet sent to each lamp, used by resendBackup after a failed write or a new ready
     * link.
     */
    private Map<String, byte[]> backupData = new HashMap<String, byte[]>();

    /**
     * Serves one lamp per call: the first address in the map with buffered bytes and state 2 gets
     * one packet.
     */
    private void flushBuffer(){
        for(String addr: gattMap.keySet()){
            final ByteRingBuffer buf = sendBuffers.get(addr);
            // Bytes for a lamp that isn't ready wait until it is; its resend then flushes them.
            if(buf.size() <= 0 || connectionStates.get(addr) != 2)
                continue;
            byte[] b = null;
            // A buffer with 40 bytes leaves as 18, 18 and 4, one piece per confirmed write.
            if(buf.size()<=packetSize){
                b = buf.readAll();
            }else{
                b = new byte[packetSize];
                for(int i=0;i<b.length;i++){
                    try {
                        b[i] = (byte)buf.read();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The piece goes back through writeData, which sends it directly because it is at most
            // 18 bytes, or buffers it again if the slot is taken.
            writeData(b,addr);
            break;
        }
    }

    /**
     * Bytes for an address that has never been connected are dropped, because its send buffer is
     * only made in connect.
     */
    @Override
    public void writeData(final byte[] b, final String deviceAddress){
        final ByteRingBuffer buffer = sendBuffers.get(deviceAddress);
        if(buffer == null)
            return;
        // While any lamp's write is in flight, all bytes go to this lamp's buffer in order; the
        // flush after the next confirmed write sends them.
        if(!writable){
            Log.i("","处于不可发送状态，写入数据被存到缓存buffer："+BleUtils.toHexString(b));
            for(int i=0;i<b.length;i++){
                final int finalI = i;
                // One task per byte on the single buffer thread keeps the byte order; the ring
                // buffer is only written from that thread here.
                bufferExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buffer.write(b[finalI]);
                    }
                });
            }
            return;
        }
        // A 40-byte frame is queued byte by byte, and the flush task queued after the bytes sends
        // its first 18.
        if(b.length > packetSize){
            Log.i("","数据长度过大，写入数据被存到缓存buffer："+BleUtils.toHexString(b));
            for(int i=0;i<b.length;i++){
                final int finalI = i;
                bufferExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buffer.write(b[finalI]);
                    }
                });
            }
            // Queued behind the bytes, so the whole frame is in the buffer when it is sent.
            bufferExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    flushBuffer();
                }
            });
        }else{
            // A short frame with the slot free goes out at once, without the buffer.
            writePacket(b,deviceAddress);
        }
    }

    /** 广播接收器处理 */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // 连接远程Gatt
            if ("com.zalderix.multylamp.service.ACTION_GATT_CONNECT".equals(action)) {
                Log.i("", "receive connect action");
                // The extra must hold a string array; addresses already connected are skipped, and
                // the others join the queue.
                String[] address = intent.getStringArrayExtra("address");
                queueConnections(address);
            }
            // 改变蓝牙成
            else if ("com.zalderix.lamp.services.ACTION_CHANGE_BLE".equals(action)) {
                String address = intent.getStringExtra("address");
                // Only disconnects; the disconnect callback then closes the link and starts the
                // retry loop while the manager runs.
                disconnectDevice(address);
            }
            // 扫描到设备是
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            }
            // 本地蓝牙适配器状态改变时
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Turning the adapter back on queues every saved lamp again.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        connectAllLamps();
                        break;
                }
            }
        }
    };

    /**
     * The array must not be null. An address already pending is added again, and only the head of
     * the queue is connected; the rest follow from the discovery callback.
     */
    private void queueConnections(String[] addresses){
        for(int i=0;i<addresses.length;i++){
            if(!connectedAddresses.contains(addresses[i]))
                pendingAddresses.add(addresses[i]);
        }
        if(pendingAddresses.size() > 0)
            connect(pendingAddresses.get(0));
    }

    /**
     * Builds the address list from the lamps loaded in attachService, one entry per lamp.
     */
    private void connectAllLamps(){
        String[] addresses = new String[LampManager.allLamps.size()];
        for(int i=0;i<LampManager.allLamps.size();i++){
            addresses[i] = LampManager.allLamps.get(i).getMac();
        }
        queueConnections(addresses);
    }

    /**
     * Does nothing if this lamp has never been sent a packet.
     */
    private void resendBackup(String deviceAddress){
        byte[] bs = backupData.get(deviceAddress);
        if (bs != null) {
            BleUtils.logError("马上发送备份的数据：" + BleUtils.toHexString(bs));
            writePacket(bs, deviceAddress);
        }
    }

    private void broadcastAction(String action){
        Intent i = new Intent(action);
        context.sendBroadcast(i);
    }

    /** 连接手机蓝牙 */
    public boolean connect(String address) {
        // Returns true when a link was started or the device is already linked, and false when it
        // is refused or can't be made.
        if (bluetoothAdapter == null || address == null) {
            Log.e("", "error! mBluetoothAdapter == null");
            return false;
        }

        Log.i("", "begin connect--address:" + address);
        List<BluetoothDevice> mDevices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
        if (mDevices != null) {
            // Refused when the system already reports six or more GATT links; the address stays in
            // the pending queue.
            if(mDevices.size() >= 6){
                Log.e("", "connected device is too much! ignore this connection");
                return false;
            }
            for (int i = 0; i < mDevices.size(); i++) {
                Log.i("", "connected device:" + mDevices.get(i).getName() + "  " + mDevices.get(i).getAddress());
                // An already-linked address returns true and makes no new GATT object or callback.
                if (mDevices.get(i).getAddress().equals(address)) {
                    return true;
                }
            }
        }

        // An earlier GATT object for this address is shut first, so two objects are never open for
        // one lamp.
        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // An address that yields no device is dropped from the queue, and the next one is tried so
        // the queue keeps moving.
        if (device == null) {
            Log.e("device of null", "device of null");
            pendingAddresses.remove(address);
            if(pendingAddresses.size()>0){
                connect(pendingAddresses.get(0));
            }
            return false;
        }
        gattCallback = new GattCallback(address);
        Log.i("", "begin create mBluetoothGatt for connection.");
        // autoConnect is false, so the stack makes one direct attempt; retries come from the
        // reconnect loop.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        gattMap.put(address, bluetoothGatt);
        connectionStates.put(address, 1);
        // Reader and send buffer are made only the first time an address is seen, so data buffered
        // before a reconnect is kept.
        if(buffers.get(address) == null){
            startReader(address, "no use");
            ByteRingBuffer buffer = new ByteRingBuffer();
            sendBuffers.put(address,buffer);
        }
        return true;
    }

    /** 初始化蓝牙资源 */
    @SuppressLint("WrongConstant")
    public boolean initBluetooth() {
        // 如果为null的话则获取手机蓝牙资源
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Toast.makeText(context, "bluetooth初始化失败", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // 初始化Gatt资源
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A failure shows a toast and returns false, and bluetoothAdapter stays null, so connect
        // returns false after that.
        if (bluetoothAdapter == null) {
            Toast.makeText(context, "不能获得bluetoothAdapter", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 请求打开蓝牙
        if (!bluetoothAdapter.isEnabled()) {
            // The request is started from the service context, which needs FLAG_ACTIVITY_NEW_TASK;
            // the method returns true without waiting for the user's answer.
            Intent tempIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(tempIntent);
        }
        return true;
    }

    /**
     * Order matters: the receiver goes first so no new connects start, then the links close, then
     * the adapter may be switched off.
     */
    @Override
    public void destroy() {
        context.unregisterReceiver(receiver);
        // Kept before disconnectAll, which clears the field.
        BluetoothAdapter adapter = bluetoothAdapter;
        // Ends the reconnect loops through isRunning and makes later connect, enableNotification
        // and disconnectDevice calls return early.
        disconnectAll();
        // 关闭蓝牙终端
        if(BLEDeviceListActivity.bluetoothEnabledByUser && adapter!=null)
            adapter.disable();
        // Runs the inherited cleanup after all links are closed.
        super.destroy();
        Log.i(logTag, "service is destroyed");
        // shutdown takes no new tasks; loops already running end on their own once isRunning is
        // false.
        reconnectExecutor.shutdown();
    }

    /** 断开所有远程蓝牙 */
    public void disconnectAll(){
        // Cleared first so that the disconnect callbacks from the closes below don't start new
        // loops that keep running.
        isRunning = false;
        for(String key: gattMap.keySet()){
            BluetoothGatt bluetoothGatt = gattMap.get(key);
            if (bluetoothGatt == null) {
                return;
            }
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        // With no adapter, any later connect returns false until initBluetooth runs again.
        bluetoothAdapter = null;
        Log.i("", "mBluetoothGatt closed");
    }

    /** 断开一个远程蓝牙 */
    public void disconnectDevice(String address){
        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if(bluetoothAdapter==null || bluetoothGatt == null)
            return ;
        // The GATT object stays in the map; the disconnect callback closes it.
        bluetoothGatt.disconnect();
    }

    /**
     * Returns null for an unknown address, and otherwise the services cached by the last discovery
     * for that lamp.
     */
    public List<BluetoothGattService> getGattServices(String address){
        BluetoothGatt bluetoothGatt = gattMap.get(address);
        if(bluetoothGatt==null)
            return null;
        return bluetoothGatt.getServices();
    }
}
