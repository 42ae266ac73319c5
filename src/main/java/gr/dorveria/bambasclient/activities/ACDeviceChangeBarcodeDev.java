/*
 * Edits the barcode stored for one device. The device id arrives as an intent extra, and the typed
 * barcode is sent as an UP_BARCODE_DEV_BY_ID request through HTTPNetworkController, with the
 * update button disabled while the request is open. Results come back as application broadcasts:
 * DEVICE_UPDATED closes the screen, the two failure types re-enable the button with a toast and a
 * vibration, and DEVICE_NOT_FOUND only shows a toast. A network exception for the update packet is
 * handled like a failure.
 */
package gr.dorveria.bambasclient.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.AppActivity;

@SuppressWarnings("unused")
public class ACDeviceChangeBarcodeDev extends AppActivity {

    /**
     * Filled from the intent extras in onCreate. When there are no extras all three stay null;
     * otherwise the id and name default to an empty string and the barcode to null.
     */
    private String _deviceId;
    private String _deviceName;
    private String _barcodeDev;

    private EditText _edBarcode;
    private Button _bUpdate;

    private int[] ControlID = {R.id.bBack, R.id.edBarcode, R.id.bUpdate};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getIntent().getExtras();
        if (b != null) {
            _deviceId = b.getString("deviceid", "");
            _deviceName = b.getString("devicename", "");
            _barcodeDev = b.getString("barcodedev",null);
        }
    }

    @Override protected void onStart() {
        super.onStart();
    }
    @Override protected void onPause() {
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onControlsFoundOverride() {
        _bUpdate = getButton(R.id.bUpdate);
        _edBarcode = getEditText(R.id.edBarcode);

        _bUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestUpdate(); }
        });
    }

    /**
     * Reads the field on each call, so the value is whatever is typed at the moment of the click.
     * A barcode flagged by Utils.isAtLeastOneNullString gets an inline error on the field and
     * nothing is sent.
     */
    private void requestUpdate() {
        String barcode = getEditText(R.id.edBarcode).getText().toString();

        if (Utils.isAtLeastOneNullString(barcode)) {
            getEditText(R.id.edBarcode).setError(getMessage(R.string.label_missingbarcode));
            return;
        }

        setButtonClickable(_bUpdate,false);
        // The arguments are the command name, the new barcode, then the device id, in that order.
        HTTPNetworkController.getInstance().sendPacket(
                BambasWebRequestDeviceUpdate.Create("UP_BARCODE_DEV_BY_ID",barcode,_deviceId));
    }

    /**
     * Always hides the progress dialog and re-enables the button. The toast and the 500 ms
     * vibration are given only when the failed packet was a device update request.
     */
    @Override protected void onNetworkException(final HTTPServerPacket packet) {
        post(new Runnable() {
            @Override public void run() {
                hideProgressDialog();
                setButtonClickable(_bUpdate,true);
                if (packet instanceof BambasWebRequestDeviceUpdate) {
                    Toast.makeText(ACDeviceChangeBarcodeDev.this,getMessage(R.string.lDeviceNotUpdated), Toast.LENGTH_SHORT).show();
                    vibrate(500);
                }
            }
        });
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object param) {
        switch (type) {
            case NONE: break;
            case DEVICE_NOT_FOUND: {
                post(new Runnable(){
                    @Override public void run() {
                        hideProgressDialog();
                        Toast.makeText(ACDeviceChangeBarcodeDev.this,getMessage(R.string.lDeviceNotFound), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            case DEVICE_UPDATED: {
                post(new Runnable(){
                    @Override public void run() {
                        hideProgressDialog();
                        Toast.makeText(ACDeviceChangeBarcodeDev.this,getMessage(R.string.lDeviceUpdated), Toast.LENGTH_SHORT).show();
                        finishMe();
                    }
                });
                break;
            }
            // Both failure types share the same handling, leaving the form open with the button
            // clickable so the user can correct the barcode and resend.
            case FAIL_DEVICE_UPDATE: case ERROR_DEVICE_UPDATE: {
                post(new Runnable(){
                    @Override public void run() {
                        hideProgressDialog();
                        setButtonClickable(_bUpdate,true);
                        Toast.makeText(ACDeviceChangeBarcodeDev.this,getMessage(R.string.lDeviceNotUpdated), Toast.LENGTH_SHORT).show();
                        vibrate(500);
                    }
                });
                break;
            }
            default: return super.onBroadcastApplicationOverride(type, param);
        }

        // Handled cases break out of the switch and still reach this super call, so the base
        // activity receives every application broadcast.
        return super.onBroadcastApplicationOverride(type, param);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object param) {
        switch (type) {
            case NONE: break;
            default: return super.onBroadcastNetworkOverride(type, param);
        }

        return super.onBroadcastNetworkOverride(type, param);
    }

    @Override protected int[] getControlID() { return ControlID; }
    @Override protected int getLayoutID() { return R.layout.activity_device_change_barcodedev; }
}
