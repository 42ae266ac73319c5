package gr.dorveria.bambasclient.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.ardu.ABHTTPServerPacketDirectARDU;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestConnectToNetwork;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestWifiStatus;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.ARDUWifiStatus;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterAvailableDevices;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.WifiInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * Walks the phone onto the device's own access point (_ssid), asks the device over HTTP to join
 * the network the user picked, then polls its status. The activity is also its own once-per-second
 * watchdog tick.
 */
public class ACWifiList extends AppActivity implements Runnable{
    private Button _bConnect, _bCancelRequest;
    private TextView _tvDeviceStatus;
    private RelativeLayout _rlWifiList, _rlNoDevices, _rlDeviceStatus;
    private RecyclerView _recyclerViewWifis;
    private TextView _tvDeviceAvailability;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * "l2d" is the fallback SSID when the starting intent carries no "ssid" extra.
     */
    private String _ssid = "l2d", _mac = "", _password = "", _barcode = "", _deviceId = "";
    /**
     * -1 means no stored configuration is known; forgetNetwork ignores -1.
     */
    private int _deviceNetworkId = -1;
    private String _deviceNetworkToConnectSSID = "";
    private String _deviceNetworkToConnectPASS = "";
    private ARDUWifiStatus _networkStatus = ARDUWifiStatus.WL_IDLE_STATUS;
    /**
     * Keyed by SSID, so several scan entries for one SSID collapse into one, and the last one seen
     * wins.
     */
    private final Map<String, WifiInstance> _wifiList = new HashMap<>();

    private WifiInstance _selectedWifi;
    private boolean _flagIsWifiInit;

    private int[] ControlID = {
            R.id.bBack, R.id.bConnect, R.id.bRefresh, R.id.tvSelectedWifi, R.id.layoutSelectedWifi,R.id.edWifiPassword,
            R.id.tvDeviceAvailability , R.id.rlNoDevices, R.id.rlSurfaceView, R.id.rlDeviceStatus, R.id.bCancelRequest, R.id.tvDeviceStatus
    };

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    private Future<?> _watchDog;

    /**
     * Counted in watchdog ticks. At the 1000 ms rate, 10 ticks is about ten seconds between
     * automatic scans or connect attempts.
     */
    private final int TimerWifiScan = 10;
    private int _timerWifiScan = 0;
    private final int TimerWifiConnect = 10;
    private int _timerWifiConnect = 0;

    private RequestDeviceStatus _deviceStatus = RequestDeviceStatus.NONE;
    private DeviceConnectionStatus _deviceConnectionStatus = DeviceConnectionStatus.NONE;
    private WifiStatus _wifiStatus = WifiStatus.NONE;
    private WifiStatus _wifiIntention = WifiStatus.NONE;



    private enum DeviceConnectionStatus {
        NONE,
        REQUESTING_CONNECT,
        REQUEST_CONNECT_ERROR,
        CONNECTING,
        REQUESTING_STATUS,
        REQUEST_STATUS_ERROR,
        CONNECTED,
        RECONNECT,
        DISCONNECTED
    }

    /**
     * What run() has to do next for the device; NONE means idle, with periodic scanning only.
     */
    private enum RequestDeviceStatus {
        NONE,
        NEED_CONNECT_TO_DEVICE_WIFI,
        NEED_CONNECT_DEVICE_TO_NETWORK,
        NEED_DEVICE_NETWORK_STATUS
    }

    private enum WifiStatus {
        NONE,
        CONNECTED,
        CONNECTED_OTHER,
        CONNECTING,
        CONNECTING_OTHER,
        DISCONNECTED,
        DISCONNECTED_OTHER,
        SCANNING,
        SCANNING_COMPLETE,
        REQUEST_CONNECT,
        REQUEST_DISCONNECT;



        public boolean isValid(WifiStatus status){
            switch(this){
                case NONE:
                    return  true;
                default:
                    return false;
            }
        }
    }


    /**
     * The request built in connectMeToDevice has no internet capability, so the process is bound
     * to that network. Without the binding, HTTP to the device could go out over another default
     * network.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            final String ssid = wifiManager.getConnectionInfo().getSSID();
            // getSSID() returns the name wrapped in double quotes. For example "\"l2d\"" becomes
            // "l2d" before the case-insensitive compare.
            if (ssid.substring(1, ssid.length() - 1).equalsIgnoreCase(_ssid)) {
                // bindProcessToNetwork exists from API 23; older releases use the static
                // setProcessDefaultNetwork.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    System.out.println("Bind proccess to network");
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                onWifiStatus(WifiStatus.CONNECTED);
                // Runs a tick at once instead of waiting up to a second for the watchdog.
                run();
            } else {
                onWifiStatus(WifiStatus.CONNECTED_OTHER);
                run();
            }
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }
    };

    /**
     * Both counters are cleared only by resetWatchDog, so each provisioning attempt gets the full
     * allowance. The HTTP counter is shared by connect and status request failures.
     */
    private AtomicInteger _networkErrors = new AtomicInteger(0);
    private final int _networkErrorMax = 10;
    private AtomicInteger _arduWifiConnectErrors = new AtomicInteger(0);
    private final int _arduWifiConnectErrorsMax = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate: " + getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        // Keeps the screen on and above the keyguard while provisioning runs. onDestroy clears
        // only KEEP_SCREEN_ON.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            _mac = bundle.getString("mac", "");
            _ssid = bundle.getString("ssid", "l2d");
            _password = bundle.getString("password", "");
            _barcode = bundle.getString("barcode", "");
            _deviceId = bundle.getString("deviceid", "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set once and cleared only in onDestroy, so returning from a popup or settings screen
        // does not register the receiver or add the network twice.
        if (_flagIsWifiInit) return;
        _flagIsWifiInit = true;

        //register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // wifiManager is assigned below, after this registration. That is fine because onReceive
        // is dispatched on the main thread, after onResume has returned.
        this.registerReceiver(wifiReceiver, filter);

        // The null check under the lock keeps it to one watchdog schedule. The first tick comes
        // after 1 s, then every 1 s.
        synchronized (this){
            if (_watchDog == null) {
                _watchDog = ThreadPoolManager.getInstance().scheduleGeneralAtFixedRate(this, 1000, 1000);
            }
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);
        // Enabling may not take effect, so the state is read again before the user is warned.
        if (!wifiManager.isWifiEnabled()) wifiwarn();

        initMeToConToDev();

        //forget the stored networks whose unquoted SSID matches the device SSID.
        List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration i : networkList ) {
            if (i.SSID == null) continue;
            if (i.SSID.equals("\"" + _ssid + "\"")) continue;
            if (!i.SSID.equalsIgnoreCase(_ssid)) continue;
            forgetNetwork(i.networkId);
        }
        // Drops the current Wi-Fi link so the receiver reports a fresh state.
        wifiManager.disconnect();
    }

    /**
     * Returns the state machine to idle, so run() goes back to periodic scanning and the device
     * flow starts from NONE.
     */
    private void resetWatchDog(){
        _networkErrors.set(0);
        _arduWifiConnectErrors.set(0);
        synchronized (this){
            _deviceStatus = RequestDeviceStatus.NONE;
            _deviceConnectionStatus = DeviceConnectionStatus.NONE;
            _wifiStatus = WifiStatus.NONE;
            _wifiIntention = WifiStatus.NONE;
        }
    }

    /**
     * A repeated status is ignored. The finally block clears _wifiIntention on every call, even on
     * that early return, so any Wi-Fi event ends a pending scan or connect intention.
     */
    private void onWifiStatus(WifiStatus newStatus){
        System.out.println("onWifiStatus 1: " + newStatus + " : " + _wifiStatus);

        if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);
        synchronized (this){
            try{
                if (newStatus == _wifiStatus) return;
                System.out.println("onWifiStatus 2: " + newStatus);
                _wifiStatus = newStatus;

                switch (_wifiStatus){
                    case SCANNING_COMPLETE: {
                        //if in the middle of device network initialization then we dont care.
                        if (_deviceStatus != RequestDeviceStatus.NONE) return;

                        //we are in scanning state, perform the ui scan.
                        if (_wifiIntention == WifiStatus.SCANNING){
                            String devToCon = onWifiScan();
                            doUIScanResults(devToCon);
                            // Reset so the next SCANNING_COMPLETE is not dropped as a duplicate.
                            _wifiStatus = WifiStatus.NONE;
                        }
                        break;
                    }
                    case CONNECTED: {
                        // On the device's AP, this picks the next HTTP step. If the connect
                        // request is already under way, the device status is polled; otherwise the
                        // connect request is sent. CONNECTED, RECONNECT and DISCONNECTED leave
                        // _deviceStatus unchanged.
                        switch (_deviceConnectionStatus){
                            case CONNECTING:
                            case REQUESTING_STATUS:
                            case REQUEST_STATUS_ERROR: {
                                _deviceStatus = RequestDeviceStatus.NEED_DEVICE_NETWORK_STATUS;
                                break;
                            }
                            case NONE:
                            case REQUESTING_CONNECT:
                            case REQUEST_CONNECT_ERROR: {
                                _deviceStatus = RequestDeviceStatus.NEED_CONNECT_DEVICE_TO_NETWORK;
                                break;
                            }
                        }

                        doUIConnectedToDev();
                        break;
                    }
                    case CONNECTED_OTHER: {
                        // Only during provisioning does drifting to another network schedule a
                        // rejoin of the device AP.
                        if (_deviceStatus != RequestDeviceStatus.NONE){
                            _deviceStatus = RequestDeviceStatus.NEED_CONNECT_TO_DEVICE_WIFI;
                        }
                        break;
                    }
                    case DISCONNECTED:
                    case DISCONNECTED_OTHER: {
                        // Stored as REQUEST_CONNECT, so a repeated disconnect event is not treated
                        // as a duplicate. The rejoin itself is driven by _deviceStatus in run().
                        _wifiStatus = WifiStatus.REQUEST_CONNECT;
                        break;
                    }
                    case SCANNING:{

                        break;
                    }
                    case REQUEST_CONNECT:{
                        break;
                    }
                }
            }finally {
                _wifiIntention = WifiStatus.NONE;
            }
        }
    }

    @Override
    public void run() {
        System.out.println("ruuning: " + _wifiStatus + " / " + _deviceStatus + " / " + _wifiIntention);

        synchronized (this){
            _timerWifiScan--;
            _timerWifiConnect--;


            //////////PERFORM ACTIONS BASED ON CURRENT STATUS
            if(_wifiStatus == WifiStatus.CONNECTED){
                switch (_deviceStatus){
                    case NEED_CONNECT_DEVICE_TO_NETWORK:{
                        requestDevToNetwork();
                        break;
                    }
                    case NEED_DEVICE_NETWORK_STATUS:{
                        requestDevWifiStatus();
                        break;
                    }
                }
            }

            // A new Wi-Fi action is chosen only when none is pending. A pending one stays until
            // the next onWifiStatus call clears it.
            if (_wifiIntention == WifiStatus.NONE){

                //decide on a scan or connect event if needed
                switch (_deviceStatus){
                    case NEED_CONNECT_TO_DEVICE_WIFI:{
                        if (_timerWifiConnect <= 0){
                            _wifiIntention = WifiStatus.REQUEST_CONNECT;
                            _timerWifiConnect = TimerWifiConnect;
                        }
                        break;
                    }
                    case NONE:{
                        if (_timerWifiScan <= 0){
                            _wifiIntention = WifiStatus.SCANNING;
                            _timerWifiScan = TimerWifiScan;
                        }
                        break;
                    }
                }

                //perform wifi action if needed
                switch (_wifiIntention){
                    case SCANNING:{
                        doWifiScan();
                        break;
                    }
                    case REQUEST_CONNECT:{
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Set back to true only in destroyMe within this class.
                                HTTPNetworkController._canPerformRequests.set(false);
                                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                if (connectionInfo != null){
                                    final String ssid = connectionInfo.getSSID();
                                    disableConfiguredNetworks(ssid);
                                }
                                connectMeToDevice();
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * Raises the priority of the stored entry whose quoted SSID matches the current connection.
     * The device's entry under the quoted form is skipped.
     */
    private void disableConfiguredNetworks(String ssid){
        List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration i : networkList ) {
            if (i.SSID == null) continue;
            if (i.SSID.equals("\"" + _ssid + "\"")) continue;
            if (i.SSID.equalsIgnoreCase(ssid)) {
                i.priority = 10000;
                wifiManager.updateNetwork( i );
                wifiManager.saveConfiguration();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        destroyMe();
        _flagIsWifiInit = false;

        if(_recyclerViewWifis.getAdapter() instanceof AdapterAvailableDevices) {
            ((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).clear();
        }
    }

    /**
     * Order matters. The watchdog is cancelled without interrupting a tick already running, and
     * the device network is removed before the callbacks are dropped.
     */
    private void destroyMe(){
        HTTPNetworkController._canPerformRequests.set(true);
        synchronized (this){
            if (_watchDog != null){
                _watchDog.cancel(false);
                _watchDog = null;
            }
        }
        _selectedWifi = null;

        try{
            // The id may have been cleared by an earlier forgetNetwork, so the entry stored under
            // the bare SSID is looked up again.
            if (_deviceNetworkId == -1) {
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for( WifiConfiguration i : list ) {
                    if (i.SSID == null) continue;
                    if (i.SSID.equals("\"" + _ssid + "\"")) continue;
                    if (i.SSID.equalsIgnoreCase(_ssid)) {
                        _deviceNetworkId = i.networkId;
                    }
                }
            }
            // The steps share one try, so the first one to throw skips the rest.
            forgetNetwork(_deviceNetworkId);
            unregisterReceiver(wifiReceiver);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // Clears the process binding made in the network callback.
            ConnectivityManager.setProcessDefaultNetwork(null);
        }catch (Exception ignored){}

        hideProgressDialog();
    }

    @Override
    protected void onControlsFoundOverride() {
        // Lookup the swipe container view
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doWifiScan();
            }
        });
        mSwipeRefreshLayout.setRefreshing(false);


        _bCancelRequest = getButton(R.id.bCancelRequest);
        _bCancelRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRequests();
            }
        });
        _bConnect = getButton(R.id.bConnect);
        _bConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        //for scan
        getImageButton(R.id.bRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doWifiScan();
            }
        });




        _rlWifiList = getRelativeLayout(R.id.rlSurfaceView);
        _rlNoDevices = getRelativeLayout(R.id.rlNoDevices);
        _rlDeviceStatus = getRelativeLayout(R.id.rlDeviceStatus);


        _rlWifiList.setVisibility(View.INVISIBLE);
        _rlNoDevices.setVisibility(View.VISIBLE);

        _tvDeviceAvailability = getTextView(R.id.tvDeviceAvailability);
        _tvDeviceStatus = getTextView(R.id.tvDeviceStatus);


        _recyclerViewWifis = ((RecyclerView) findViewById(R.id.recyclerViewWifis));
        _recyclerViewWifis.setLayoutManager(new LinearLayoutManager(ACWifiList.this, LinearLayoutManager.VERTICAL, false));
    }





    /**
     * Rebuilds _wifiList from the latest scan. The device's own AP is left out of the list and
     * only signals that the device is present. Returns _ssid when it is seen, otherwise null.
     */
    private String onWifiScan(){
        _wifiList.clear();
        String devToCon = null;
        List<ScanResult> results = wifiManager.getScanResults();
        for( ScanResult result : results ){
            if (result.SSID.equalsIgnoreCase(_ssid)){
                devToCon = _ssid;
            }
            else{
                _wifiList.put(result.SSID, new WifiInstance(result.SSID, "", result.level,0));
            }
        }
        return devToCon;
    }

    private void doUIScanResults(final String devToCon){
        // _networkStatus is only ever set to WL_NO_SSID_AVAIL; after that reply the next scan's
        // results are skipped, so the message stays up until the scan after it.
        if (_networkStatus == ARDUWifiStatus.WL_NO_SSID_AVAIL) {
            _networkStatus = ARDUWifiStatus.WL_IDLE_STATUS;
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);

                if (devToCon == null || devToCon.isEmpty()) {
                    //can't find available
                    _rlNoDevices.setVisibility(View.VISIBLE);
                    _rlWifiList.setVisibility(View.INVISIBLE);
                    _rlDeviceStatus.setVisibility(View.GONE);
                    _tvDeviceAvailability.setText(getMessage(R.string.label_devicenotavailable));
                    if(_recyclerViewWifis.getAdapter() instanceof AdapterAvailableDevices) {
                        ((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).clear();
                    }
                }
                else{
                    _rlNoDevices.setVisibility(View.INVISIBLE);
                    _rlWifiList.setVisibility(View.VISIBLE);
                    _rlDeviceStatus.setVisibility(View.GONE);
                    _tvDeviceAvailability.setText(getMessage(R.string.label_deviceavailable));

                    // An empty adapter is filled; a size change removes missing SSIDs, then adds
                    // new ones. An equal size leaves the list alone even if the members differ.
                    // For example, adapter A,B and scan B,C stays A,B.
                    if(_recyclerViewWifis.getAdapter() instanceof AdapterAvailableDevices) {
                        if (((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).getItemCount() == 0){
                            ((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).clear();
                            ((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).addItems(new ArrayList<>(_wifiList.values()));
                        }
                        else if (((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).getItemCount() != _wifiList.size()){
                            for (WifiInstance item : new ArrayList<>(((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).getItems())){
                                if (!_wifiList.containsKey(item.getSSID())){
                                    ((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).removeItem(item.getSSID());
                                }
                            }
                            for (WifiInstance item : _wifiList.values()){
                                if (!((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).hasItem(item)){
                                    ((AdapterAvailableDevices)_recyclerViewWifis.getAdapter()).addItem(item);
                                }
                            }
                        }
                    }
                    else{
                        AdapterAvailableDevices adapter = new AdapterAvailableDevices(new ArrayList<>(_wifiList.values()));
                        _recyclerViewWifis.setAdapter(adapter);
                    }
                }
            }
        });
    }

    private void doWifiScan(){
        wifiManager.startScan();
    }

    /**
     * Locks the same monitor as run() and onWifiStatus, which re-enter it. A CONNECTED event
     * returns before the trailing run(); scan, connecting and disconnected events reach it.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            synchronized (ACWifiList.this){
                String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    onWifiStatus(WifiStatus.SCANNING_COMPLETE);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)){
                    final String ssid = wifiManager.getConnectionInfo().getSSID();
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    System.out.println("Network state changed action: " + netInfo.getDetailedState().name() + " / " + ssid );

                    if ( netInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
                        if (ssid.substring(1, ssid.length() - 1).equalsIgnoreCase(_ssid)) {
                            onWifiStatus(WifiStatus.CONNECTED);
                        }
                        else onWifiStatus(WifiStatus.CONNECTED_OTHER);
                        return;
                    }
                    else if (netInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTING)) {
                        if (ssid.substring(1, ssid.length() - 1).equalsIgnoreCase(_ssid)) {
                            onWifiStatus(WifiStatus.CONNECTING);
                        }
                        else onWifiStatus(WifiStatus.CONNECTING_OTHER);
                    }
                    else if ( netInfo.getDetailedState().equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                        if (ssid.substring(1, ssid.length() - 1).equalsIgnoreCase(_ssid)) {
                            onWifiStatus(WifiStatus.DISCONNECTED);
                        }
                        else onWifiStatus(WifiStatus.DISCONNECTED_OTHER);
                    }
                    else {
                        return;
                    }
                }
                else return;
                run();
            }
        }
    };

    /**
     * Disconnects before removing the network. The id is cleared afterwards, so a second call does
     * nothing.
     */
    private void forgetNetwork(int networkId){
        if (networkId == -1) return;

        wifiManager.disconnect();
        wifiManager.removeNetwork(networkId);
        _deviceNetworkId = -1;
    }

    /**
     * The connect packet goes out only from NONE or REQUEST_CONNECT_ERROR, so ticks while
     * REQUESTING_CONNECT wait for the reply. The status text is still refreshed on every tick.
     */
    private void requestDevToNetwork(){
        if ( Utils.isAtLeastOneNullString(_deviceNetworkToConnectSSID)){
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        doUIConnectRequested();
        switch (_deviceConnectionStatus){
            case NONE:
            case REQUEST_CONNECT_ERROR:{
                HTTPNetworkController.getInstance().sendPacket(ARDURequestConnectToNetwork.Create(_deviceNetworkToConnectSSID, _deviceNetworkToConnectPASS));
                _deviceConnectionStatus = DeviceConnectionStatus.REQUESTING_CONNECT;
                break;
            }

        }
    }

    /**
     * Polls only from CONNECTING or REQUEST_STATUS_ERROR; while REQUESTING_STATUS, the reply is
     * awaited.
     */
    private void requestDevWifiStatus(){
        System.out.println("requestDevWifiStatus: " + _deviceConnectionStatus);
        switch (_deviceConnectionStatus){
            case CONNECTING:
            case REQUEST_STATUS_ERROR: {
                doUIStatusRequested();

                HTTPNetworkController.getInstance().sendPacket(ARDURequestWifiStatus.Create());
                _deviceConnectionStatus = DeviceConnectionStatus.REQUESTING_STATUS;
                break;
            }
        }
    }

    /**
     * Reply to the connect request. WL_NO_SSID_AVAIL abandons the attempt and returns to idle
     * scanning. WL_CONNECTED finishes. Any other value polls the status at once.
     */
    private void onDeviceConnectToNetworkResponse(ARDUWifiStatus netwrokResponse){
        //update connection to insure for disconnection, and read there device response.

        synchronized ( ACWifiList.this){
            _deviceStatus = RequestDeviceStatus.NEED_DEVICE_NETWORK_STATUS;
            _deviceConnectionStatus = DeviceConnectionStatus.CONNECTING;
        }

        doUIConnectRequesteHandled();
        switch (netwrokResponse){
            case WL_NO_SSID_AVAIL: {
                doUIDeviceCannotFindNetwork();
                hideProgressDialog();
                _networkStatus = netwrokResponse;
                resetWatchDog();
                forgetNetwork(_deviceNetworkId);
                return;
            }
            case WL_CONNECTED: {
                System.out.println("hideProgressDialog 2");
                hideProgressDialog();
                startProductActivity();
                return;
            }
        }
        requestDevWifiStatus();
    }

    /**
     * Each WL_DISCONNECTED, WL_CONNECT_FAILED or WL_IDLE_STATUS reply counts. The 8th such reply
     * abandons the attempt and returns to idle.
     */
    private void onArduiWifiStatusResponse(final ARDUWifiStatus response, final String ssid){
        //update connection to insure for disconnection, and read there device response.

        synchronized (ACWifiList.this){
            _deviceConnectionStatus = DeviceConnectionStatus.CONNECTING;
        }

        doUIDevStatus(response);
        switch (response){
            case WL_NO_SSID_AVAIL: {
                doUIDeviceCannotFindNetwork();
                hideProgressDialog();
                _networkStatus = response;
                resetWatchDog();
                forgetNetwork(_deviceNetworkId);
                return;
            }
            case WL_DISCONNECTED:
            case WL_CONNECT_FAILED:
            case WL_IDLE_STATUS:{
                int errors = _arduWifiConnectErrors.incrementAndGet();
                System.out.println("errors: " + errors);
                if (errors >= _arduWifiConnectErrorsMax){
                    doUIDeviceCannotConnectToWifi();
                    resetWatchDog();
                    forgetNetwork(_deviceNetworkId);
                    return;
                }
                break;
            }
            case WL_CONNECTED: {
                startProductActivity();
                return;
            }
        }
        requestDevWifiStatus();
    }

    private void onWifiSelect(final WifiInstance wifi, final String password){
        _selectedWifi = wifi;

        post(new Runnable() {
            @Override
            public void run() {
                _deviceNetworkToConnectSSID = wifi.getSSID();
                _deviceNetworkToConnectPASS = password;
                // The two "?" placeholders are filled in order: SSID first, then password, each
                // taken literally ('$' and '\' are common in Wi-Fi passwords).
                onPopupSend(PopupType.YESNO,
                        getMessage(R.string.label_confirmdeviceconnecttonetwork).replaceFirst("\\?", Matcher.quoteReplacement(wifi.getSSID())).replaceFirst("\\?", Matcher.quoteReplacement(password)),
                        RequestCodes.PROCEED, ResponseCodes.CONFIRM_DEVICE_CONNECT_TO_NETWORK);
            }
        });
    }

    private void startProductActivity(){
        hideProgressDialog();
        finishMe();
    }

    private void cancelRequests(){
        super.onBackPressed();
    }

    /**
     * Action "2" is the connect request and "3" the status request. Setting the error state lets
     * the next tick resend. After 10 failures in total the attempt is abandoned.
     */
    @Override
    protected void onNetworkException(HTTPServerPacket packet) {
        System.out.println("onNetworkException: 1");
        if (!(packet instanceof ABHTTPServerPacketDirectARDU)) return;

        System.out.println("onNetworkException: " + ((ABHTTPServerPacketDirectARDU) packet).getAction());
        synchronized (this){
            switch (((ABHTTPServerPacketDirectARDU) packet).getAction()){
                //connect to network request failed
                case "2": {
                    _deviceConnectionStatus = DeviceConnectionStatus.REQUEST_CONNECT_ERROR;
                    if (_networkErrors.incrementAndGet() >= _networkErrorMax){
                        doUIDeviceCannotConnectToWifi();
                        resetWatchDog();
                        forgetNetwork(_deviceNetworkId);
                    }
                    break;
                }
                //wifi status request failed
                case "3": {
                    _deviceConnectionStatus = DeviceConnectionStatus.REQUEST_STATUS_ERROR;
                    if (_networkErrors.incrementAndGet() >= _networkErrorMax){
                        doUIDeviceCannotConnectToWifi();
                        resetWatchDog();
                        forgetNetwork(_deviceNetworkId);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (getRelativeLayout(R.id.layoutSelectedWifi).getVisibility() == View.VISIBLE){
            _selectedWifi = null;
            getRelativeLayout(R.id.layoutSelectedWifi).setVisibility(View.GONE);
        }
        else super.onBackPressed();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (resultCode == ResponseCodes.CONFIRM_DEVICE_ASSIGN.getId()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_USERID_BY_ID", _deviceId));
                    }
                });
            }
            else if (resultCode == ResponseCodes.CONFIRM_DEVICE_CONNECT_TO_NETWORK.getId()) {
                synchronized (this){
                    // Starts provisioning. The next tick with an expired connect timer posts a
                    // rejoin of the device AP.
                    _deviceStatus = RequestDeviceStatus.NEED_CONNECT_TO_DEVICE_WIFI;
                }
                doUIWifiInit();
            }
            else if (resultCode == ResponseCodes.GPSWARN.getId()){
                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        }
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication requestType, Object result) {
        // params stays null when result is not an array. ON_DEVICE_WIFI_SELECT expects
        // {WifiInstance, password String}.
        Object[] params = null;
        if (result instanceof Object[]) params = (Object[]) result;
        switch (requestType){
            case ON_DEVICE_WIFI_SELECT: {
                onWifiSelect((WifiInstance) params[0], (String) params[1]);
                return super.onBroadcastApplicationOverride(requestType, result);
            }
            case DEVICE_UPDATED:{
                return super.onBroadcastApplicationOverride(requestType, result);
            }
            case ERROR_DEVICE_UPDATE:
            case FAIL_DEVICE_UPDATE:{
                post(new Runnable() {
                    @Override
                    public void run() {
                        onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmdevicereassign), RequestCodes.PROCEED, ResponseCodes.CONFIRM_DEVICE_ASSIGN);
                    }
                });
                return super.onBroadcastApplicationOverride(requestType, result);
            }
            case ONACTIVITYSTARTED:{
                System.out.println("ONACTIVITYSTARTED");
                if (result == ACStatus.class){
                    System.out.println("ONACTIVITYSTARTED finish");
                    finish(this);
                }
            }
        }
        return super.onBroadcastApplicationOverride(requestType, result);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork broadcastTypeNetwork, Object result) {
        Object[] params = null;
        if (result instanceof Object[]) params = (Object[]) result;
        switch (broadcastTypeNetwork){
            case ARDUINO_CONNECT_TO_NETWORK: {
                // ARDURequestConnectToNetwork sends {status, result}; ARDUINO_WIFI_STATUS sends
                // {status, ssid}.
                onDeviceConnectToNetworkResponse((ARDUWifiStatus) params[0]);
                return super.onBroadcastNetworkOverride(broadcastTypeNetwork, result);
            }
            case ARDUINO_WIFI_STATUS: {
                onArduiWifiStatusResponse((ARDUWifiStatus) params[0],(String) params[1]);
                return super.onBroadcastNetworkOverride(broadcastTypeNetwork, result);
            }
            case CONNECTION_EXCEPTION_TIMEOUT:
            case CONNECTION_EXCEPTION_UNKNOWHOST:
            case CONNECTION_EXCEPTION_CONNECT:
            case CONNECTION_EXCEPTION_SOCKET:
            case CONNECTION_EXCEPTION_PROTOCOL:
            case CONNECTION_EXCEPTION_GENERAL:
            case CONNECTION_EXCEPTION_IO:{
                onNetworkException( (HTTPServerPacket) result);
                // Connection exceptions are consumed here and not passed to the superclass.
                return true;
            }
        }
        return super.onBroadcastNetworkOverride(broadcastTypeNetwork, result);
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    private void doUIConnectedToDev(){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(
                        getMessage(R.string.label_devicewificonnected));
            }
        });
    }

    private void doUIWifiInit(){
        post(new Runnable() {
            @Override
            public void run() {
                _rlWifiList.setVisibility(View.INVISIBLE);
                _rlDeviceStatus.setVisibility(View.VISIBLE);
                _tvDeviceStatus.setText(
                        getMessage(R.string.label_devicewificonnecting));
            }
        });
    }

    private void doUIDevStatus(final ARDUWifiStatus status){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(
                        getMessage(R.string.label_devicestatus).replaceFirst("\\?", status.getMessage()));
            }
        });
    }

    private void doUIDeviceCannotConnectToWifi(){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(
                        getMessage(R.string.label_deviceconnectionfailure));
                vibrate(500);
            }
        });
    }

    private void doUIConnectRequested(){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(getMessage(R.string.label_deviceconnectrequest));
            }
        });
    }

    private void doUIDeviceCannotFindNetwork(){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(getMessage(R.string.label_devicecouldnotfindnetwork));
                Toast.makeText(ACWifiList.this.getApplicationContext(), getMessage(R.string.label_devicecouldnotfindnetwork), Toast.LENGTH_LONG).show();
                vibrate(500);
            }
        });
    }

    private void doUIStatusRequested(){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(getMessage(R.string.label_deviceconnecting));
            }
        });
    }

    private void doUIConnectRequesteHandled(){
        post(new Runnable() {
            @Override
            public void run() {
                _tvDeviceStatus.setText(getMessage(R.string.label_deviceconnecting));
            }
        });
    }

    /**
     * Before Android Q the device network is stored as a WifiConfiguration. From Q on,
     * connectMeToDevice uses a WifiNetworkSpecifier instead.
     */
    private void initMeToConToDev(){
        System.out.println("initMeToConToDev() basic checks");

        if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //check if we alredy has the wifi network stored.
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID and the PSK wrapped in double quotes.
            wifiConfig.SSID = String.format("\"%s\"", _ssid);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;

            ///CHECK IF HAVE STORES # 1
            _deviceNetworkId = -1;
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for( WifiConfiguration i : list ) {
                if (i.SSID == null) continue;
                if (i.SSID.equals("\"" + _ssid + "\"")) continue;
                if (i.SSID.equalsIgnoreCase(_ssid)) {
                    _deviceNetworkId = i.networkId;
                }
            }

            ////DONT HAVE STORED, STORE IT.
            if (_deviceNetworkId == -1){
                // An empty password stores an open network.
                if (TextUtils.isEmpty(_password)) {
                    System.out.println("====== Connect to open network");
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                else {
                    System.out.println("====== Connect to secure network");
                    wifiConfig.preSharedKey = String.format("\"%s\"", _password);
                }
                // addNetwork returns -1 on failure, which connectMeToDevice treats as the device
                // being unavailable.
                _deviceNetworkId = wifiManager.addNetwork(wifiConfig);
            }
        }
    }

    /**
     * The previous binding and callback are dropped first, because one callback object is reused
     * for every request. The catch covers a callback that was never registered.
     */
    private void connectMeToDevice(){

        if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try{
                if (connectivityManager != null) {
                    connectivityManager.bindProcessToNetwork(null);
                    connectivityManager.unregisterNetworkCallback(networkCallback);

                }
            }catch (Exception e){
                System.out.println("Connectivity Manager is already unregistered");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The device AP gives no internet access, so the capability is removed for the request
            // to match it.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(_ssid)
                    .setWpa2Passphrase(_password)
                    .build();

            builder.setNetworkSpecifier(specifier);
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        }
        else{


            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            connectivityManager.requestNetwork(builder.build(), networkCallback);

            // A failed attempt forgets the device network; it is stored again for the next one.
            if (_deviceNetworkId == -1) initMeToConToDev();
            System.out.println("Connect to network : " + _deviceNetworkId);
            if (_deviceNetworkId == -1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ACWifiList.this, getMessage(R.string.label_devicenotavailable), Toast.LENGTH_SHORT).show();
                        ACWifiList.super.onBackPressed();
                    }
                });
                return;
            }
            // true also disables the other stored networks, so the phone stays on the device AP.
            wifiManager.enableNetwork(_deviceNetworkId, true);
        }
    }

    public void turnGPSOn(){
        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
        intent.putExtra("enabled", true);
        sendBroadcast(intent);

        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(!provider.contains("gps")){ //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }



    @Override
    protected int getLayoutID() {
        return R.layout.activity_available_devices;
    }
}
