/*
 * Shows a single location on an embedded Baidu MapView that is reduced to a fixed, non-interactive
 * view at zoom 15. A location comes from setLocation or from the BaiduLocationReceiver created in
 * initView. Both paths end in location(), which clears the map, adds one marker labelled with the
 * address and centres on it. With autoLocation set, updates are requested only after the map
 * reports it has loaded, and unless continuous is set they stop after the first result. The host
 * must forward onResume, onPause and onDestroy.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import bravevex.lonicera.R;
import bravevex.lonicera.utils.BaiduLocationReceiver;

/**
 * 显示定位的控件
 */
public class LocationView extends FrameLayout {

    public LocationView(Context context) {
        this(context, null);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Builds the map, its styling, the touch handling and the receiver inside the constructor,
        // so the setters and lifecycle methods can rely on mapView, baiduMap and receiver
        // existing.
        initView();
    }

    public void setOnLocationListener(OnLocationListener listener) {
        this.listener = listener;
    }

    /**
     * 是否创建后自动发起定位，默认否
     */
    public void setAutoLocation(boolean autoLocation) {
        this.autoLocation = autoLocation;
    }

    /**
     * 是否持续定位，默认否
     */
    public boolean isContinuous() {
        return continuous;
    }

    /**
     * 是否持续定位，默认否
     */
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public BDLocation getLocation() {
        return location;
    }

    /**
     * 直接设置显示指定地址
     */
    public void setLocation(BDLocation location) {
        // Stored even when null, so getLocation and the coordinate getters reflect it; the map is
        // redrawn only for a non-null value, and onMapLoaded draws it again if the map had not
        // loaded yet.
        this.location = location;
        if (this.location != null) {
            location(location);
        }
    }

    public double getLatitude() {
        // Both coordinate getters return -1 while no location is stored.
        return location != null ? location.getLatitude() : -1;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : -1;
    }

    public String getAddress() {
        return location != null ? location.getAddrStr() : null;
    }

    /**
     * 显示定位结果的监听者
     */
    public interface OnLocationListener {
        void onLocation(BDLocation location);
    }

    private void initView() {
        mapView = new MapView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mapView, params);
        baiduMap = mapView.getMap();
        setBaiduMapStyle();
        // While a finger is on the map, ancestors are told not to intercept, so an enclosing
        // scroll container does not take the gesture; ACTION_UP allows interception again.
        // Returning false leaves the event to the map.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    requestDisallowInterceptTouchEvent(false);
                } else {
                    requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (autoLocation) {
                    //如果是自动定位，则在地图初始化完成后再开始定位
                    receiver.requestLocationUpdates();
                } else {
                    // Without auto location, a location set before the map finished loading is
                    // drawn now, once the map can show it.
                    if (location != null) {
                        location(location);
                    }
                }
            }
        });

        receiver = new BaiduLocationReceiver(getContext(), new BaiduLocationReceiver.OnReceiveListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // The result is stored even if null, but location() ignores null and the listener
                // hears only about non-null results.
                LocationView.this.location = location;
                location(location);
                // continuous is read on every delivery, so changing it while updates run takes
                // effect at the next result.
                if (!continuous) {
                    receiver.removeUpdates();
                }
                if (location != null && listener != null) {
                    listener.onLocation(location);
                }
            }
        });
    }

    /**
     * 在图中标记某个位置
     */
    private void location(BDLocation location) {
        if (location == null) {
            return;
        }
        // Clearing first leaves only the marker added below on the map.
        baiduMap.clear();
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        converter.coord(latLng);
        latLng = converter.convert();//百度地图的坐标是经过转换的，要用它们的系统生成的坐标来显示地点才准确

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(createOverlay(location.getAddrStr()));
        // The anchor (0.5, 1.0) puts the bottom centre of the address view on the point, so the
        // label sits above the spot.
        OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap).anchor(0.5f, 1.0f);
        baiduMap.addOverlay(option);
        MapStatus mMapStatus = new MapStatus.Builder().target(latLng).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        baiduMap.setMapStatus(mMapStatusUpdate);
        // The widget becomes visible whenever a location is drawn, so a host may keep it hidden
        // until then.
        setVisibility(View.VISIBLE);
        mapView.invalidate();
    }

    /**
     * These lifecycle methods forward the host's calls to the MapView.
     */
    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        mapView.onDestroy();
        receiver.setOnReceiveListener(null);
        receiver.removeUpdates();
    }

    /**
     * 把地图样式设置的简洁些
     */
    private void setBaiduMapStyle() {
        // Leaves a display-only map: zoom and scale controls hidden, compass and all gestures off, zoom
        // fixed at 15. This relies on the map view's children existing right after construction.
        int childCount = mapView.getChildCount();
        View zoom = null;
        for (int i = 0; i < childCount; i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                zoom = child;
                break;
            }
        }
        zoom.setVisibility(View.GONE);

        mapView.showScaleControl(false);

        UiSettings settings = baiduMap.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setAllGesturesEnabled(false);
        baiduMap.setMaxAndMinZoomLevel(15.0f, 15.0f);

        mapView.removeViewAt(1);
    }

    private View createOverlay(String address) {
        // Inflated without a parent and turned into the marker bitmap by fromView; the text is the
        // location's address string as given.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.transaction_edit_location_overlay, null);
        TextView addressTV = (TextView) v.findViewById(R.id.address_tv);
        addressTV.setText(address);
        return v;
    }

    private MapView mapView;

    private BaiduMap baiduMap;

    /**
     * 自动发起定位
     */
    private boolean autoLocation;

    private OnLocationListener listener;

    /**
     * 上次的定位结果
     */
    private BDLocation location;

    /**
     * 是否持续定位
     */
    private boolean continuous;

    /**
     * 当前对象固定的监听者
     */
    private BaiduLocationReceiver receiver;
}
