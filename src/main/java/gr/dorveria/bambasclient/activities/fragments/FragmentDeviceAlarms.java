/*
 * Shows and edits a device's temperature alarm: a status dot and a switch for temperature
 * notifications, the current maximum alarm, and a list of past notifications. The device id is
 * kept in the fragment arguments so that onCreate can look the product up again in ProductManager,
 * and that ProductInstance feeds every view setup. User changes do not touch the model directly.
 * They are sent to the server as BambasWebRequestDeviceUpdate packets, and the views change only
 * when application broadcasts for this device arrive through onBroadcastApplication. fillData
 * depends on the list that onControlsFound sets up.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.DeviceOptions;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterDeviceNotificationHistory;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

public class FragmentDeviceAlarms extends ABFragment {


    /**
     * Goes through the id constructor, so the product lookup and the "deviceid" argument are both
     * in place before the fragment is added.
     */
    public static FragmentDeviceAlarms newInstance(@NonNull final String deviceId) {
        return new FragmentDeviceAlarms(deviceId);
    }

    /******************************************************/

    private String _deviceId;
    private ProductInstance _instance;

    /**
     * Assigned in onControlsFound and dereferenced in fillData whenever the history is non-empty,
     * so fillData depends on onControlsFound having run first.
     */
    private RecyclerView _listAlarmHistory;


    /******************************************************/

    public FragmentDeviceAlarms() {
    }

    public FragmentDeviceAlarms(String deviceId) {
        this._deviceId = deviceId;
        // The product is resolved here, and again in onCreate from the arguments the system keeps
        // for a re-created sheet. Every handler dereferences _instance without a null check, so
        // deviceId must already be known to ProductManager.
        this._instance = ProductManager.getInstance().getProductById(_deviceId);
        // The id is stored under "deviceid", the key onCreate reads back; renaming one side alone
        // leaves onCreate with a null id, since Bundle.getString returns null for a missing key.
        setArguments(new Bundle());
        getArguments().putString("deviceid", deviceId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments rather than the field, because a fragment the system re-creates
        // goes through the no-argument constructor, which sets neither field.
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
        // Green when the product's option set contains the temperature notification option, red
        // otherwise; the broadcast handlers below repaint this same view later.
        getTextView(R.id.tvStatus).setBackgroundResource(_instance.hasOption(DeviceOptions.NOTIFICATIONS_TEMPERATURE.getId()) ? R.drawable.shape_round_green : R.drawable.shape_round_red);

        // onAlarmUpdated rewrites this label in the same "value C°" form after an
        // UP_DEVICE_ALARM_MAX broadcast for this device.
        getTextView(R.id.tvAlarmMax).setText(String.valueOf(_instance.getAlarmMax()) + " C°");

        findViewById(R.id.bUpdateAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every click, so the picker starts from the model's
                // current alarm, not from the last choice.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle("Temperature Picker");
                dialog.setContentView(R.layout.temperature_picker);
                Button okButton = (Button) dialog.findViewById(R.id.button2);
                final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
                // Picker positions 0..40 are shown as -10..30 degrees
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(40);
                numberPicker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        // Only the displayed text changes: getValue still returns the 0..40
                        // position, so position 0 reads "-10" and position 25 reads "15".
                        return Integer.toString(value - 10);
                    }
                });


                post(new Runnable() {
                    @Override
                    public void run() {
                        // Maps degrees to a position by adding 10, so a stored alarm of 22 selects
                        // position 32, shown as "22".
                        numberPicker.setValue(_instance.getAlarmMax() + 10);
                    }
                });

                numberPicker.setWrapSelectorWheel(false);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Turns the position back into degrees by subtracting 10, so position 32
                        // sends "22"; the dialog closes before the value is checked and sent.
                        requestUpdateAlarm(String.valueOf(numberPicker.getValue() - 10));
                    }
                });

                dialog.show();
            }
        });


        // The stored option sets the switch before the listener is attached, so loading the screen
        // sends no update packet.
        getSwitch(R.id.swNotifications).setChecked(_instance.hasOption(DeviceOptions.NOTIFICATIONS_TEMPERATURE.getId()));
        getSwitch(R.id.swNotifications).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                requestUpdateNotifications();
            }
        });


        _listAlarmHistory = (RecyclerView) findViewById(R.id.listAlarmHistory);
        // Vertical list in normal order; its adapter is attached only in fillData.
        _listAlarmHistory.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

    }

    @Override
    protected void fillData() {

        // An empty history shows the placeholder text and hides the list, and a non-empty one does
        // the reverse.
        if (_instance.getNotificationsHistory().isEmpty()) {
            findViewById(R.id.tvNotificationsEmpty).setVisibility(View.VISIBLE);
            findViewById(R.id.listAlarmHistory).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvNotificationsEmpty).setVisibility(View.GONE);
            findViewById(R.id.listAlarmHistory).setVisibility(View.VISIBLE);
            // The adapter is created on the first non-empty fill only; later fills keep the
            // existing one and call no notify method on it.
            if ((_listAlarmHistory.getAdapter() instanceof AdapterDeviceNotificationHistory) == false)
                _listAlarmHistory.setAdapter(new AdapterDeviceNotificationHistory(_instance.getNotificationsHistory()));
        }

    }

    private void requestUpdateNotifications() {
        // Sends the switch's state, so a second toggle before the reply sends the opposite of the
        // first.
        boolean enabled = getSwitch(R.id.swNotifications).isChecked();
        // The status dot is not repainted here; it changes when an UP_NOTIFICATIONS_TEMPERATURE
        // broadcast for this device comes back.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_NOTIFICATIONS_TEMPERATURE", enabled ? "1" : "0", _deviceId));

    }

    private void requestUpdateAlarm(final String alarmMax) {
        // The minimum alarm is always sent as -127
        if (Utils.isAtLeastOneNullString("-127", alarmMax)) {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            // We have an error nothing to accept
            return;
        }
        // When Utils.isNumeric rejects either value, the method returns with no message and sends
        // nothing.
        if (Utils.isNumeric("-127") && Utils.isNumeric(alarmMax)) {
            if (Integer.parseInt("-127") < -127) {
                // Invalid value must be min -127
                Toast.makeText(getActivity(), getMessage(R.string.lDeviceAlarmMin), Toast.LENGTH_SHORT).show();
                return;
            }
            // Each failed bound shows a toast and returns before any packet is built.
            if (Integer.parseInt(alarmMax) > 127) {
                // Invalid value must be max 127
                Toast.makeText(getActivity(), getMessage(R.string.lDeviceAlarmMax), Toast.LENGTH_SHORT).show();
                return;
            }

            if (Integer.parseInt(alarmMax) < Integer.parseInt("-127")) {
                // Invalid value max must be >= min alarm
                Toast.makeText(getActivity(), getMessage(R.string.lDeviceAlarmMax), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            return;
        }

        // Arguments go in the order key, minimum, maximum, device id; the label is refreshed from
        // the model by onAlarmUpdated, not here.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_ALARMS_BY_ID", "-127", alarmMax, _deviceId));
    }


    /*******************************************************************************************/
    /**************************** BC ***************************/
    private void onNotificationsChanged(@NonNull final String deviceID, @NonNull final String status) {
        // Broadcasts carry the device id first; a case-insensitive mismatch with this fragment's
        // id drops the event.
        if (_deviceId.equalsIgnoreCase(deviceID) == false) return;

        // Only a status that parses to 1 counts as enabled; "0" or any other integer paints red,
        // and a non-integer string throws NumberFormatException.
        final boolean enabled = Integer.parseInt(status) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tvStatus).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    /**
     * Reached from the UP_NOTIFICATIONS_TEMPERATURE broadcast, and paints the same status dot as
     * onNotificationsChanged.
     */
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

    private void onAlarmUpdated(@NonNull final String deviceID, @NonNull final String status) {
        if (_deviceId.equalsIgnoreCase(deviceID) == false) return;

        post(new Runnable() {
            @Override
            public void run() {
                // Uses the model's value, not the broadcast status, so the model must already hold
                // the new maximum when this runs.
                getTextView(R.id.tvAlarmMax).setText(_instance.getAlarmMax() + " C°");
            }
        });
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        // Handled cases read argv[0] as the device id and argv[1] as the status string; data that
        // is not an Object[] leaves argv null.
        Object[] argv = (data instanceof Object[]) ? (Object[]) data : null;
        switch (type) {
            case NONE:
                break;
            case UP_NOTIFICATIONS_TEMPERATURE: {
                onNotificationsTemperatureChanged((String) argv[0], (String) argv[1]);
                break;
            }
            case UP_NOTIFICATIONS: {
                onNotificationsChanged((String) argv[0], (String) argv[1]);
                break;
            }
            case UP_DEVICE_ALARM_MAX: {
                onAlarmUpdated((String) argv[0], (String) argv[1]);
                break;
            }

            default:
                // Unhandled types return true as well, so the result is true on every path.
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
        return R.layout.fragment_device_alarms;
    }

    @Override
    protected void saveData() {

    }


}
