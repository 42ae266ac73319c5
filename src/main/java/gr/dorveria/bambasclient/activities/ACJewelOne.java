/*
 * Detail screen for one device that shows its picture, name and connection status and lists
 * today's transitions. The launching intent supplies the device id, name, barcode, status ordinal
 * and a notifications flag, and the id also selects the ProductInstance whose image is shown. From
 * the first onResume a pooled task requests transitions every five seconds until onDestroy cancels
 * it. Each reply arrives as a TRANSITION_DATA broadcast that replaces the list adapter. onStart
 * may redirect once to the nickname screen and may ask the server to delete notifications, and
 * onPause saves the device as the selected one in the APPDATA preferences.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceTransitions;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.DeviceStatus;
import com.dalderia.types.Preferences;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterTransitionList;
import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.TransitionData;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class ACJewelOne extends AppActivity {


    private RecyclerView _recyclerViewTransitions;

    /**
     * Control ids handed to the base class through getControlID.
     */
    private int[] ControlID = new int[]{
            R.id.tvDeviceName,
            R.id.ivDeviceStatus,
            R.id.tvDeviceName,
            R.id.tvStatus

    };

    private String _barcodeDev;
    private String _deviceId;
    private String _deviceName;
    private DeviceStatus _deviceStatus;
    /**
     * Set from the intent, then swapped back to false on the first onStart, so notifications are
     * deleted at most once per instance.
     */
    private AtomicBoolean _notifications = new AtomicBoolean(false);
    private TextView _tvdeviceName;
    private Future<?> _refreshTask;
    private ProductInstance _instance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _deviceId = extras.getString("deviceid", "");
            _deviceName = extras.getString("devicename", "");
            _barcodeDev = extras.getString("barcodedev", null);
            // The status travels as an enum ordinal. A missing key reads as 0, which is the first
            // DeviceStatus constant, and an ordinal outside the range throws.
            _deviceStatus = DeviceStatus.values()[extras.getInt("devicestatus")];
            _notifications = new AtomicBoolean(extras.getBoolean("notifications", false));
        }
        // With no extras, _deviceId stays null and that null is what gets looked up here; onResume
        // then reads the image id from the result.
        _instance = ProductManager.getInstance().getProductById(_deviceId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Asked once for this screen: the nickname screen stores the barcode with the name, and on
        // the way back onStart runs again.
        if (_barcodeDev == null) {
            Intent gotochangenick = new Intent(this, ACDeviceChangeNickname.class);
            // This first-time launch passes isedit=false, while the tap on the name below passes
            // no isedit extra at all.
            gotochangenick.putExtra("deviceid", _deviceId);
            gotochangenick.putExtra("isedit", false);
            startActivity(gotochangenick);
            _barcodeDev = "";
        }



        // clear pending notifications once
        if(_notifications.getAndSet(false)) {
            // getAndSet reads and clears the flag in one step, so a second onStart sees false and
            // sends nothing.
            HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("DEL_NOTIFICATIONS", _deviceId));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the preferences always hold the device that was shown last.
        StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.SELECTED_DEVICE_ID, _deviceId);
        StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.SELECTED_DEVICE_NAME, _deviceName);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The task is cancelled only in onDestroy, so it keeps running across pause and resume;
        // the null check keeps each instance to one task. The first request comes after 500 ms,
        // then one every 5000 ms.
        if (_refreshTask == null) {
            _refreshTask = ThreadPoolManager.getInstance().scheduleGeneralAtFixedRate(
                    () -> requestSensorData(), 500, 5 * 1000);
        }

        Uri imageUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + _instance.getImageId());
        ImageView product1 = findViewById(R.id.product1);
        product1.setImageURI(imageUri);

        // The underline spans the whole name, from 0 to its length; tapping this view opens the
        // nickname screen.
        SpannableString content = new SpannableString(_deviceName);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        getTextView(R.id.tvDeviceName).setText(content);



        // Green when the status reports connected, red otherwise; this status is the one from the
        // intent and the polling does not change it.
        getTextView(R.id.tvStatus).setBackgroundResource(_deviceStatus.isConnected() ? R.drawable.shape_round_green : R.drawable.shape_round_red);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_refreshTask != null) {
            // cancel(true) interrupts a request in progress and stops further runs.
            _refreshTask.cancel(true);
            _refreshTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onControlsFoundOverride() {

        _tvdeviceName = getTextView(R.id.tvDeviceName);
        _tvdeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gotochangenick = new Intent(ACJewelOne.this, ACDeviceChangeNickname.class);
                gotochangenick.putExtra("deviceid", _deviceId);
                startActivity(gotochangenick);
            }
        });




        getImageButton(R.id.bBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });



        // The adapter is set later by onTransitionData, once a non-empty reply arrives.
        _recyclerViewTransitions = findViewById(R.id.recyclerViewTransitions);
        _recyclerViewTransitions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));


    }




    private void requestSensorData() {
        // transitions since 06:00 today
        Calendar cal = Calendar.getInstance();
        // 06 and 00 are octal literals equal to 6 and 0; the calendar uses the device's default
        // time zone.
        cal.set(Calendar.HOUR_OF_DAY, 06);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 00);
        // Milliseconds divided by 1000 give epoch seconds, which are sent as the lower bound of
        // the query.
        int after = (int) (cal.getTimeInMillis() / 1000);

        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceTransitions.Create("SEL_ALL_BY_ID_AND_TIME", _deviceId, after));
    }


    /**
     * Reached from the TRANSITION_DATA broadcast; an empty list leaves the previous adapter and
     * its rows in place.
     */
    private void onTransitionData(List<TransitionData> list) {
        if (list.isEmpty())
            return;

        // A fresh adapter replaces the old one on each reply, and the view change is passed to
        // post as a Runnable.
        post(new Runnable() {
            @Override
            public void run() {
                AdapterTransitionList adapterTransition = new AdapterTransitionList(list);
                _recyclerViewTransitions.setAdapter(adapterTransition);
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object object) {

        switch (type) {
            case NONE: {
                break;

            }

            case TRANSITION_DATA: {
                // The payload is cast to List<TransitionData> without any check on the element
                // type.
                onTransitionData((List<TransitionData>) object);
                break;
            }

            default: {
                return super.onBroadcastApplicationOverride(type, object);
            }
        }

        return super.onBroadcastApplicationOverride(type, object);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object object) {

        switch (type) {
            case NONE: {
                break;
            }

            default: {
                return super.onBroadcastNetworkOverride(type, object);
            }
        }

        return super.onBroadcastNetworkOverride(type, object);
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_jewel_one;
    }


}
