/*
 * Shows a device's Wi-Fi link. When the product reports itself connected, it fills in the network
 * name, a signal icon, a percentage and a low-signal warning; when offline, it shows only an
 * offline notice. The product is found in ProductManager by the id kept in the fragment arguments,
 * as in the other device fragments. The configure button hands the product's stored network
 * details and identifiers to ACWifiList as intent extras. No broadcast changes anything here, so
 * the views follow the model only when fillData runs.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.Config;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACWifiList;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

public class FragmentDeviceNetwork extends ABFragment {


    /**
     * Builds through the id constructor, which resolves the product and stores the "deviceid"
     * argument.
     */
    public static FragmentDeviceNetwork newInstance(@NonNull final String deviceId) {
        return new FragmentDeviceNetwork(deviceId);
    }

    /******************************************************/

    private String _deviceId;
    private ProductInstance _instance;

    private RecyclerView _recycleViewDirections;


    /******************************************************/

    public FragmentDeviceNetwork() {
    }

    public FragmentDeviceNetwork(String deviceId) {
        this._deviceId = deviceId;
        // Resolved here and again in onCreate, from the arguments the system keeps for a
        // re-created sheet. fillData and the click handler use _instance without a null check, so
        // the id must match a known product.
        this._instance = ProductManager.getInstance().getProductById(_deviceId);
        setArguments(new Bundle());
        // The key must match the one onCreate reads back.
        getArguments().putString("deviceid", deviceId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-read from the arguments, because a fragment the system re-creates goes through the
        // no-argument constructor.
        this._deviceId = getArguments().getString("deviceid");
        this._instance = ProductManager.getInstance().getProductById(_deviceId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onVisibilityChanged(boolean value) {
        super.onVisibilityChanged(value);
    }

    @Override
    protected void onControlsFound() {

        findViewById(R.id.bConfigure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras use the keys "ssid", "mac", "password", "barcode" and "deviceid", which
                // the receiving activity must read by the same names; the BSSID travels under
                // "mac" and the secret under "password".
                Intent intent = new Intent(getActivity(), ACWifiList.class);
                intent.putExtra("ssid", _instance.getSsid());
                intent.putExtra("mac", _instance.getBssid());
                intent.putExtra("password", _instance.getSecret());
                intent.putExtra("barcode", _instance.getBarcode());
                intent.putExtra("deviceid", _instance.getId());
                startActivity(intent);
            }
        });


    }

    @Override
    protected void fillData() {

        // The offline notice and the details group swap visibility with the connection state.
        if (_instance.getStatus().isConnected()) {
            findViewById(R.id.tvOffline).setVisibility(View.GONE);
            findViewById(R.id.rl3).setVisibility(View.VISIBLE);

            // An empty SSID shows the fixed text "Unknown network".
            if (_instance.getWifiSSID().isEmpty()) {
                getTextView(R.id.tvSSID).setText("Unknown network");
            } else {
                getTextView(R.id.tvSSID).setText(_instance.getWifiSSID());
            }

            // An empty reading counts as full strength, 100%; otherwise the string is parsed as an
            // integer dBm value and converted by Utils.dbmToPercent, and a non-integer string
            // throws NumberFormatException.
            int signal = _instance.getWifiData().isEmpty() ? 100 : Utils.dbmToPercent(Integer.parseInt(_instance.getWifiData()));
            // Kept when the bucket below matches no case.
            int drawable = R.drawable.icon_signal_5;
            // Buckets of 20 points: 0..19 gives icon 0, 45 gives icon 2, and 100 gives icon 5.
            switch (signal / 20) {
                case 0:
                    drawable = R.drawable.icon_signal_0;
                    break;
                case 1:
                    drawable = R.drawable.icon_signal_1;
                    break;
                case 2:
                    drawable = R.drawable.icon_signal_2;
                    break;
                case 3:
                    drawable = R.drawable.icon_signal_3;
                    break;
                case 4:
                    drawable = R.drawable.icon_signal_4;
                    break;
                case 5:
                    drawable = R.drawable.icon_signal_5;
                    break;
            }
            getImageView(R.id.ivSignal).setImageResource(drawable);
            getTextView(R.id.tvSignal).setText(String.valueOf(signal) + "%");

            // A value strictly below Config.WARNING_SIGNAL_PERCENT shows the warning; an equal or
            // higher value hides it.
            if (signal < Config.WARNING_SIGNAL_PERCENT) {
                findViewById(R.id.tvWarning).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tvWarning).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.tvOffline).setVisibility(View.VISIBLE);
            findViewById(R.id.rl3).setVisibility(View.GONE);

        }
    }


    /*******************************************************************************************/
    /**************************** BC ***************************/


    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        // No application broadcast is acted on; every type returns true.
        switch (type) {
            case NONE:
                break;

            default:
                return true;
        }
        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
        switch (type) {
            default:
                break;
        }
        return true;
    }

    /*******************************************************************************************/
    /**************************** interface ***************************/

    @Override
    protected void onStepDataRequest() {

    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_device_network;
    }

    @Override
    protected void saveData() {

    }


}
