/*
 * Contract for firmware updates: register or unregister the firmware-reply receiver, and check
 * lamps for updates.
 */
package com.zalderix.multylamp.ui.firmware;

public interface FirmwareUpdateController {
    /**
     * 注册固件数据接收器。
     */
    void registerUpdateReceiver();

    /**
     * 取消注册固件数据接收器。
     */
    void unregisterUpdateReceiver();

    /**
     * 检查是否有可更新的固件。
     */
    void checkForUpdates();
}
