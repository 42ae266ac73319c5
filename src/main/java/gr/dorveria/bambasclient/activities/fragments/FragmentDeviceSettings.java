/*
 * Shows one device's settings sheet and turns its buttons and switch into actions: it opens the
 * nickname or image screens, asks for confirmation before resetting defaults, and sends
 * device-update requests through the HTTP network controller. The device id is kept in the
 * fragment arguments under "deviceid" and looked up as a product instance, and the handlers read
 * that instance or the id. The notifications switch is set from the instance's options before its
 * listener is attached. Popup results come back to this fragment and are passed on to the hosting
 * ACDevice activity.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.DeviceOptions;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACDevice;
import gr.dorveria.bambasclient.activities.ACDeviceChangeImage;
import gr.dorveria.bambasclient.activities.ACDeviceChangeNickname;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.util.regex.Matcher;

public class FragmentDeviceSettings extends ABFragment{

    /**
     * Forwards to the id constructor, so the id is stored in the arguments as well as the field.
     */
    public static FragmentDeviceSettings newInstance(final String deviceId)
    {
        return new FragmentDeviceSettings(deviceId);
    }

    private RecyclerView _recycleViewDirections;
    private ProductInstance _instance;
    private String _deviceId;

    /**
     * Used when the system re-creates the fragment, which then gets its id in onCreate from the
     * saved arguments.
     */
    public FragmentDeviceSettings()
    {
    }

    public FragmentDeviceSettings(final String id)
    {
        _deviceId = id;
        // The product is looked up when the fragment is built, and again in onCreate from the
        // arguments the system keeps for a re-created sheet. Titles come from this object, not
        // from a fresh lookup.
        _instance = ProductManager.getInstance().getProductById(id);
        setArguments(new Bundle());
        // The key must match the one onCreate reads back.
        getArguments().putString("deviceid", id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the id stored by the id constructor, so a re-created sheet gets the same device.
        _deviceId = getArguments().getString("deviceid");
        _instance = ProductManager.getInstance().getProductById(_deviceId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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
    protected void onVisibilityChanged(boolean isVisible)
    {
        super.onVisibilityChanged(isVisible);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_device_settings;
    }

    /**
     * Nothing is filled here, because onControlsFound reads the settings straight from the
     * instance.
     */
    @Override
    protected void fillData() {

    }

    @Override
    protected void onControlsFound()
    {
        findViewById(R.id.bChangeName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ACDeviceChangeNickname.class);
                // Uses the instance's id, not _deviceId, so the instance must have been found.
                intent.putExtra("deviceid", _instance.getId());
                startActivity(intent);
            }
        });

        findViewById(R.id.bResetDefaults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the id under SELECTED_DEVICEID_FOR_REMOVAL before the popup opens, so it
                // is already in the cache table when the answer comes back.
                CacheTable.getInstance().addData(Data.SELECTED_DEVICEID_FOR_REMOVAL, _deviceId);
                // The pattern is escaped because "?" is a regex quantifier. Only the first "?" in
                // the message is replaced with the device title, quoted as a replacement.
                onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmResetDeviceDefaults).replaceFirst("\\?", Matcher.quoteReplacement(_instance.getTitle())), RequestCodes.PROCEED, ResponseCodes.CONFIRM_DEVICE_REMOVE);
            }
        });

        findViewById(R.id.bResetOtherUsers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the action name and the device id with no value, unlike the
                        // notifications update, which adds "1" or "0".
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_USERID_REMOVE_OTHERS", _deviceId));
                    }
                });
            }
        });

        findViewById(R.id.bChangeImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ACDeviceChangeImage.class);
                intent.putExtra("deviceid", _instance.getId());
                // Started from the activity, not the fragment, so any result from this screen goes
                // to the activity and not to onActivityResult here.
                getActivity().startActivity(intent);
            }
        });

        // Set before the listener exists, so this first setChecked sends no request.
        getSwitch(R.id.swNotifications).setChecked(_instance.hasOption(DeviceOptions.NOTIFICATIONS.getId()));
        getSwitch(R.id.swNotifications).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ignores isChecked and reads the switch again in requestUpdateNotifications.
                requestUpdateNotifications();
            }
        });
    }

    private void requestUpdateNotifications()
    {
        // The new value is the switch's state, so a second toggle before the reply sends the
        // opposite of the first.
        final boolean state = getSwitch(R.id.swNotifications).isChecked();
        // For example, turning the switch on sends "UP_NOTIFICATIONS", "1" and the device id, and
        // turning it off sends "0".
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_NOTIFICATIONS", state ?"1":"0", _deviceId));
    }

    /**
     * The reset confirmation returns here, as the popup was started from this sheet. It is handed
     * on to ACDevice, which acts on CONFIRM_DEVICE_REMOVE.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must be an ACDevice, or this cast throws a ClassCastException.
        super.onActivityResult(requestCode, resultCode, data);
        ((ACDevice) getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStepDataRequest() {

    }

    @Override
    protected void saveData() {

    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data)
    {
        // No case does anything, so every application broadcast is answered with true.
        switch (type)
        {
            case NONE:


                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {

        // There is only a default branch, so every network broadcast is ignored and answered with
        // true.
        switch (type)
        {
            default:
                break;
        }
        return true;
    }
}
