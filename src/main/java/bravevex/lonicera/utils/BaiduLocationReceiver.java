/*
 * Wraps a Baidu LocationClient and passes each location it reports to one OnReceiveListener. The
 * constructor configures the client once: 5-second timeout, address lookup, GPS on, high-accuracy
 * mode and a 1000 ms scan span. requestLocationUpdates registers this object with the client and
 * starts it, and removeUpdates stops the client and unregisters it.
 */
package bravevex.lonicera.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位提供者
 */
public class BaiduLocationReceiver implements BDLocationListener {

    private LocationClient lc;
    private OnReceiveListener onReceiveListener;

    public BaiduLocationReceiver(Context context, OnReceiveListener listener) {
        lc = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setTimeOut(5000);
        option.setIsNeedAddress(true);
        option.setScanSpan(1000);
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        lc.setLocOption(option);
        this.onReceiveListener = listener;
    }

    public void removeUpdates() {
        lc.stop();
        lc.unRegisterLocationListener(this);
    }

    public void requestLocationUpdates() {
        lc.registerLocationListener(this);
        // The isStarted check keeps a second request from restarting a client that is already
        // running.
        if (!lc.isStarted()) {
            lc.start();
        }
    }


    @Override
    public void onReceiveLocation(BDLocation location) {
        // The listener can be null or swapped through setOnReceiveListener at any time; locations
        // that arrive while it is null are dropped.
        if (onReceiveListener != null) {
            onReceiveListener.onReceiveLocation(location);
        }
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.onReceiveListener = listener;
    }

    public interface OnReceiveListener {
        void onReceiveLocation(BDLocation loc);
    }
}
