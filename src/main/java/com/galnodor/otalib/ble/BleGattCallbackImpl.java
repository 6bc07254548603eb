package com.galnodor.otalib.ble;

import android.bluetooth.BluetoothGatt;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;

/**
 * Receives link events (MTU, connection state, device type, readiness) and OTA events (status,
 * progress, failure, finish). onFailed is given the device, while onFinish is given the
 * BluetoothGatt.
 */
public interface BleGattCallbackImpl {

    /**
     * MTU 更新
     *
     * @param mtu
     */
    void onMtuChanged(int mtu);

    /**
     * 与远端的连接状态
     *
     * @param connection
     * @param status
     * @param newState
     */
    void onConnectionStateChange(boolean connection, int status, int newState);
    /**
     * 远程设备设备类型
     *
     * @param deviceType
     */
    void onDeviceType(DeviceType deviceType);

    /**
     * 远端设备准备状态
     * @param ready 远端设备是否准备好
     */
    void onDeviceReady(boolean ready);

    /**
     * 固件状态
     *
     * @param value
     */
    void onStatus(String value);

    /**
     * 开始安全数据时回调
     */
    void onStartSecurityData();

    /**
     * OTA 进度
     *
     * @param progress
     */
    void onProgress(float progress);

    /**
     * OTA 失败
     *
     * @param bleDevice
     */
    void onFailed(BasePhyDevice bleDevice);

    /**
     * OTA 完成
     *
     * @param bluetoothGatt
     */
    void onFinish(BluetoothGatt bluetoothGatt);

    /**
     * SLB 升级成功
     */
    void onSlbUpgradeSuccess();

    /**
     * 特殊异常处理
     *
     * @param status
     */
    void onSpecialExceptionHandling(int status);
}
