package com.valtaria.practice;

/**
 * What the practice list needs to know before a download: whether any network is there and
 * whether Wi-Fi is one of them.
 */
public class NetWorkState {
    private boolean netWork;
    private boolean wifiConnected;

    public boolean isNetWork() {
        return netWork;
    }

    public void setNetWork(boolean netWork) {
        this.netWork = netWork;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }
}
