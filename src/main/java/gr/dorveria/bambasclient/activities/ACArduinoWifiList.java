/*
 * Shows the networks the device reports and lets the user pick one and send its password. On
 * start, refresh button or swipe, requestWifiList shows both loading indicators and sends
 * ARDURequestAvailableNetworks. The reply arrives as an ARDUINO_WIFI_DATA network broadcast, and
 * onWifiListReceive clears the indicators and installs a new adapter. Tapping a list item arrives
 * as an ON_ARDUINO_WIFI_SELECT application broadcast, and wifiSelect opens a panel holding the
 * chosen name and a password field. From that panel, bConnect sends ARDURequestConnectToNetwork,
 * and Back closes the panel before it leaves the screen.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestAvailableNetworks;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestConnectToNetwork;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterArduinoWifiList;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.WifiInstance;

import java.util.ArrayList;
import java.util.List;

public class ACArduinoWifiList extends AppActivity {

    /**
     * These are the view ids and layout handed to the AppActivity base through getControlID and
     * getLayoutID.
     */
    private int[] ControlID = {R.id.bBack,R.id.bRefresh,R.id.bConnect,R.id.tvSelectedWifi,R.id.layoutSelectedWifi,R.id.edWifiPassword};
    private RecyclerView _recyclerViewWifis ;
    /**
     * Set by wifiSelect and cleared when Back closes the panel; connectToNetwork reads the name
     * from the panel's label, not from this field.
     */
    private WifiInstance _selectedWifi ;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();


        // onStart runs every time the screen becomes visible, so returning to it always sends a
        // new scan request.
        requestWifiList();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        System.out.println("onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");

    }

    @Override
    public void onBackPressed() {
        // While the selection panel is showing, Back only hides it and forgets the choice; a
        // second Back leaves the screen.
        if(getRelativeLayout(R.id.layoutSelectedWifi).getVisibility()==View.VISIBLE){
            _selectedWifi=null ;
            getRelativeLayout(R.id.layoutSelectedWifi).setVisibility(View.GONE) ;
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCodes.PROCEED.getId()) {

            // GPSWARN opens the system location settings. CONFIRM_LOGOUT_REQUEST first leaves the
            // screen through the base Back handling and then starts the logout.
            if (resultCode == ResponseCodes.GPSWARN.getId()) {

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            } else if (resultCode == ResponseCodes.CONFIRM_LOGOUT_REQUEST.getId()) {
                super.onBackPressed();
                AuthManager.getInstance().onLogoutRequest();

            }
        }
    }



    @Override
    protected void onControlsFoundOverride() {

        getImageButton(R.id.bRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestWifiList();
            }
        });
        getButton(R.id.bConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectToNetwork() ;
            }
        });

        // requestWifiList uses this field, so it must not run before this hook has set it.
        mSwipeRefreshLayout =  findViewById(R.id.swipe_container);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestWifiList();
            }
        });

        _recyclerViewWifis =findViewById(R.id.recyclerViewShops) ;
        // Items are laid out in a single vertical, non-reversed column.
        _recyclerViewWifis.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }


    private void requestWifiList() {

        // Both indicators stay up until onWifiListReceive clears them; without a reply they remain
        // visible.
        mSwipeRefreshLayout.setRefreshing(true);

        showProgressDialog(getMessage(R.string.lPleasewait));

        // Request the available networks
        HTTPNetworkController.getInstance().sendPacket(ARDURequestAvailableNetworks.Create());
    }

    private void wifiSelect(WifiInstance wifi) {
        _selectedWifi = wifi ;

        // The panel is filled and shown inside post, the same route onWifiListReceive uses for its
        // view changes. Focus then moves to the password field so the user can type at once.
        post(new Runnable() {
            @Override
            public void run() {
                getTextView(R.id.tvSelectedWifi).setText(wifi.getSSID());
                getRelativeLayout(R.id.layoutSelectedWifi).setVisibility(View.VISIBLE);
                getTextView(R.id.edWifiPassword).requestFocus() ;
            }
        });

    }

    private void onWifiListReceive(final List<WifiInstance> list) {

        post(new Runnable() {
            @Override
            public void run() {

                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressDialog();


                // The received list is copied, so the adapter keeps its own list. A new adapter
                // replaces the old one on every reply, and an empty reply leaves an empty list.
                AdapterArduinoWifiList mAdapter = new AdapterArduinoWifiList(new ArrayList<WifiInstance>(list));
                _recyclerViewWifis.setAdapter(mAdapter);

            }
        });

    }

    private void connectToNetwork() {
        // The name comes from the label wifiSelect filled in, so it is the network shown in the
        // panel.
        String ssid = getTextView(R.id.tvSelectedWifi).getText().toString();
        String wifiPassword = getEditText(R.id.edWifiPassword).getText().toString();

        // If the check rejects either value, a message is shown and no packet is sent.
        if (Utils.isAtLeastOneNullString(ssid, wifiPassword)) {
            showOkMessage(getMessage(R.string.label_missingcredentials));
        } else {
            Toast.makeText(this, "Trying to connect: " + ssid, Toast.LENGTH_SHORT).show();

            HTTPNetworkController.getInstance().sendPacket(ARDURequestConnectToNetwork.Create(ssid,wifiPassword));
        }

    }


    /**
     * Stops the swipe spinner and shows a long toast saying the device could not be reached; the
     * progress dialog is left as it is.
     */
    private void onConnectionTimeout() {
        post(new Runnable() {
            @Override
            public void run() {

                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getApplicationContext(), "Αδυναμία επικοινωνίας ... ελέγξτε την σύνδεση με την συσκευή.", Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();

    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcastType, Object data) {
        switch (broadcastType) {

            case ON_ARDUINO_WIFI_SELECT:
                // The cast throws ClassCastException if a broadcast of this type carries anything
                // other than a WifiInstance.
                wifiSelect((WifiInstance) data);
                break;

            case NONE:
                break;

            default:
                return super.onBroadcastApplicationOverride(broadcastType, data);
        }
        // Handled types still reach the base handler, whose result is what the caller gets.
        return super.onBroadcastApplicationOverride(broadcastType, data);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork broadcastType, Object data) {
        switch (broadcastType) {

            case NONE:
                break;

            case ARDUINO_WIFI_DATA:
                // The cast is unchecked, so a list holding other element types only fails later,
                // when the adapter reads its items.
                onWifiListReceive((List<WifiInstance>) data);
                break;

            default:
                return super.onBroadcastNetworkOverride(broadcastType, data);
        }
        return super.onBroadcastNetworkOverride(broadcastType, data);
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_wifi_list;
    }


}
