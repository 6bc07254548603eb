/*
 * Receives upgrade progress, status text, failure, success and numbered special-exception events
 * from PhyCore.
 */
package com.galnodor.otalib;

import com.galnodor.otalib.bean.BasePhyDevice;

public interface UpgradeCallback {
    void onProgress(double progress);

    void onStatus(String status);

    void onFailed(BasePhyDevice basePhyDevice);

    void onSuccess();

    void onSpecialExceptionHandling(int type);

}
