/*
 * Shows a device's maintenance state and its maintenance notification switch, and opens the user
 * manual in a browser. The product comes from ProductManager through the id in the fragment
 * arguments. needsMaintenance decides both the text and whether the maintenance button shows, and
 * getNextMaintenance fills the text when no maintenance is due. Changes go to the server as
 * BambasWebRequestDeviceUpdate packets: the switch sends the maintenance notification flag, and
 * the dialog's completion button sends a time-activated update. Replies arrive as application
 * broadcasts, which hide the maintenance button or repaint the status dot for this device only.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DeviceOptions;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

public class FragmentDeviceServices extends ABFragment {


    /**
     * Builds through the id constructor, which resolves the product and stores the "deviceid"
     * argument.
     */
    public static FragmentDeviceServices newInstance(@NonNull final String deviceId) {
        return new FragmentDeviceServices(deviceId);
    }

    /******************************************************/

    private String _deviceId;
    private ProductInstance _instance;

    private RecyclerView _recycleViewDirections;


    /******************************************************/

    public FragmentDeviceServices() {
    }

    public FragmentDeviceServices(String deviceId) {
        this._deviceId = deviceId;
        // Resolved here and again in onCreate, from the arguments the system keeps for a
        // re-created sheet. Every handler uses _instance without a null check, so the id must
        // match a known product.
        this._instance = ProductManager.getInstance().getProductById(_deviceId);
        setArguments(new Bundle());
        getArguments().putString("deviceid", deviceId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-read from the arguments, since a re-created fragment comes through the no-argument
        // constructor.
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
        // When no maintenance is due, the first "?" in the lMaintenance text is replaced by
        // getNextMaintenance(), so a value of 30 puts "30" where the "?" stood; the "?" is escaped
        // because replaceFirst takes a regular expression. When maintenance is due, the
        // lMaintenanceNo text is used instead.
        getTextView(R.id.tvNextMaintenance).setText(!_instance.needsMaintenance() ?
                getMessage(R.string.lMaintenance).replaceFirst("\\?", String.valueOf(_instance.getNextMaintenance()))
                :
                getMessage(R.string.lMaintenanceNo));

        // Opens the manual with ACTION_VIEW, leaving the choice of app to the system; the dialog's
        // positive button opens the same address.
        findViewById(R.id.bUserManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://manual.example/user-manual.pdf"));
                startActivity(browserIntent);
            }
        });


        // The stored option sets the switch before the listener is attached, so loading the screen
        // sends no update packet.
        getSwitch(R.id.swNotifications).setChecked(_instance.hasOption(DeviceOptions.NOTIFICATIONS_MAINTENANCE.getId()));
        getSwitch(R.id.swNotifications).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                requestUpdateNotifications();
            }
        });

        // The dialog has three outcomes: the neutral button reports completed maintenance, the
        // positive one opens the manual, and the negative one only closes the dialog, since its
        // listener is null.
        findViewById(R.id.bMaintenance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getMessage(R.string.lMaintenance))
                        .setNeutralButton("Maintenance Completed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Sends only the key and the device id; the maintenance button is
                                // hidden later by onTimeActivated when UP_TIMEACTIVATED comes
                                // back, not here.
                                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_TIMEACTIVATED", _deviceId));

                            }
                        }).setPositiveButton("Click here to learn how", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://manual.example/user-manual.pdf"));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton("Remind me later", null);
                // Create the AlertDialog object and show it
                builder.create().show();
            }
        });


        // Visibility is set once here; after that, only onTimeActivated changes it, and only to
        // hidden.
        if (_instance.needsMaintenance()) {
            findViewById(R.id.bMaintenance).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.bMaintenance).setVisibility(View.GONE);
        }

    }

    /**
     * Nothing is refreshed here; the views are set in onControlsFound or by the broadcast
     * handlers.
     */
    @Override
    protected void fillData() {
    }

    private void requestUpdateNotifications() {
        // Sends the switch's state, like the temperature switch.
        boolean enabled = getSwitch(R.id.swNotifications).isChecked();
        // Sends "1" or "0" under the maintenance notification key, together with the device id.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_NOTIFICATIONS_MAINTENANCE", enabled ? "1" : "0", _deviceId));

    }

    /**
     * Takes only the id because, unlike the other handled types, the UP_TIMEACTIVATED payload is
     * the device id string itself rather than an array.
     */
    private void onTimeActivated(@NonNull final String deviceID) {
        if (_deviceId.equalsIgnoreCase(deviceID) == false) return;

        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.bMaintenance).setVisibility(View.GONE);
            }
        });
    }


    /*******************************************************************************************/
    /**************************** BC ***************************/

    private void onNotificationsChanged(@NonNull final String deviceID, @NonNull final String status) {
        if (_deviceId.equalsIgnoreCase(deviceID) == false) return;

        // Only a status that parses to 1 counts as enabled; any other integer paints red, and a
        // non-integer string throws NumberFormatException.
        final boolean enabled = Integer.parseInt(status) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvStatus).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    private void onNotificationsTemperatureChanged(@NonNull final String deviceID, @NonNull final String status) {
        if (_deviceId.equalsIgnoreCase(deviceID) == false) return;

        final boolean enabled = Integer.parseInt(status) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvStatus).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    private void onNotificationsMaintenanceChanged(@NonNull final String deviceID, @NonNull final String status) {
        if (_deviceId.equalsIgnoreCase(deviceID) == false) return;

        final boolean enabled = Integer.parseInt(status) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvStatus).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        // Array payloads hold the device id and then the status string; UP_TIMEACTIVATED passes
        // the id itself as data, so argv stays null for it.
        Object[] argv = (data instanceof Object[]) ? (Object[]) data : null;
        switch (type) {
            case NONE:
                break;
            case UP_NOTIFICATIONS_MAINTENANCE:
                onNotificationsMaintenanceChanged((String) argv[0], (String) argv[1]);
                break;
            case UP_NOTIFICATIONS: {
                onNotificationsChanged((String) argv[0], (String) argv[1]);
                break;
            }
            case UP_TIMEACTIVATED: {
                onTimeActivated((String) data);
                // Returns at once, with the same true result as every other path.
                return true;
            }


            default:
                return true;
        }
        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
        // No network broadcast type is acted on.
        switch (type) {
            default:
                break;
        }
        return true;
    }

    /*******************************************************************************************/
    /**************************** interface ***************************/

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_device_service;
    }

    @Override
    protected void saveData() {

    }


}
