/*
 * Wraps the system LocationManager. requestLocationUpdates registers this object as the listener,
 * onLocationChanged passes each fix to the OnReceiveListener, and removeUpdates unregisters it.
 * Fixes keep coming until removeUpdates is called. The caller needs location permission, or
 * LocationManager throws SecurityException.
 */
package bravevex.lonicera.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 简单的定位工具类。
 */
public class LocationReceiver implements LocationListener {
    private LocationManager lm;
    private OnReceiveListener onReceiveListener;


    public LocationReceiver(Context context, OnReceiveListener onReceiveListener) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.onReceiveListener = onReceiveListener;
    }


    /**
     * 停止定位更新
     */
    public void removeUpdates() {
        lm.removeUpdates(this);
    }

    /**
     * 请求定位更新
     */
    public void requestLocationUpdates() {
        // GPS is used whenever it is enabled, with a 1000 ms minimum interval and a 10 m minimum
        // distance between updates.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);//启动gps定位
        } else {
            String provider = getBestProvider();
            // getBestProvider can return null when no enabled provider fits the criteria; then
            // nothing is registered and no location arrives.
            if (!TextUtils.isEmpty(provider)) {
                lm.requestLocationUpdates(provider, 1000, 10, this);//启动其他可用的定位方式
            }
        }
    }

    private String getBestProvider() {
        Criteria criteria = new Criteria();
        // Asks for a fine-accuracy, no-cost provider without altitude or speed; the true argument
        // limits the choice to enabled providers.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false); //不允许付费
        return lm.getBestProvider(criteria, true); //获取可用的最佳定位方式
    }

    @Override
    public void onLocationChanged(Location location) {
        // The listener can be null or replaced through setOnReceiveListener at any time; without
        // one, fixes are dropped.
        if (onReceiveListener != null) {
            onReceiveListener.onReceiveLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //nothing to do
    }

    @Override
    public void onProviderEnabled(String provider) {
        //nothing to do
    }

    @Override
    public void onProviderDisabled(String provider) {
        //nothing to do
    }

    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
        this.onReceiveListener = onReceiveListener;
    }

    /**
     * 地址更新监听器
     */
    public interface OnReceiveListener {
        void onReceiveLocation(Location location);
    }
}
