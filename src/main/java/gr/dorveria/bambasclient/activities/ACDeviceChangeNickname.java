/*
 * Edits a device's nickname and, on first setup or when opened in edit mode, its barcode too. The
 * device id and edit flag come from the intent extras, the product is looked up in ProductManager,
 * and its current values prefill the form on each resume. On submit, one of two update commands is
 * sent through HTTPNetworkController depending on whether a barcode must be included. The button
 * stays disabled until an application broadcast or a network exception reports the outcome:
 * DEVICE_UPDATED closes the screen, and failures re-enable the button with a toast and a
 * vibration.
 */
package gr.dorveria.bambasclient.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

@SuppressWarnings("unused")
public class ACDeviceChangeNickname extends AppActivity {

    private ProductInstance _instance;
    private String _deviceId;
    /**
     * True when the screen is opened to re-edit a device. Together with a missing stored barcode,
     * it decides whether the barcode row is shown and sent.
     */
    private boolean _isEdit = false;

    private EditText _edBarcode;
    private TextView _tv2;
    private Button _bUpdate;

    private int[] ControlID = {
            R.id.bBack,
            R.id.edBarcode,
            R.id.edNickName,
            R.id.bUpdate,
            R.id.tv2,
            R.id.edBarcode };

    /**
     * Without extras the id stays null and the flag stays false, and the product is still looked
     * up with that id.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getIntent().getExtras();
        if (b != null) {
            _deviceId   = b.getString("deviceid", "");
            _isEdit     = b.getBoolean("isedit",false);
        }

        _instance = ProductManager.getInstance().getProductById(_deviceId);
    }

    /**
     * Depends on _tv2 and _edBarcode having been assigned in onControlsFoundOverride before this
     * runs. The barcode row is only ever made visible here and never hidden, so otherwise its
     * visibility is whatever the layout sets.
     */
    @Override protected void onStart() {
        super.onStart();

        // Set barcodedev only if this is initial setup or re-edit is clicked.
        if (_instance.getBarcodeDev() == null || _isEdit) {
            _tv2.setVisibility(View.VISIBLE);
            _edBarcode.setVisibility(View.VISIBLE);
            _edBarcode.requestFocus();
        }
    }
    @Override protected void onPause() {
        super.onPause();
    }
    /**
     * Each resume overwrites the fields with the stored values, so unsaved typing is replaced when
     * the screen comes back. When a barcode is stored, focus ends on the barcode field, otherwise
     * on the nickname; in both cases the cursor sits after the last character.
     */
    @Override protected void onResume() {
        super.onResume();

        getEditText(R.id.edNickName).setText(_instance.getTitle());
        getEditText(R.id.edNickName).requestFocus();
        getEditText(R.id.edNickName).setSelection(getEditText(R.id.edNickName).getText().length());

        if (_instance.getBarcodeDev() != null) {
            getEditText(R.id.edBarcode).setText(_instance.getBarcodeDev());
            getEditText(R.id.edBarcode).requestFocus();
            getEditText(R.id.edBarcode).setSelection(getEditText(R.id.edBarcode).getText().length());
        }
    }

    @Override protected void onControlsFoundOverride() {
        _bUpdate = getButton(R.id.bUpdate);
        _tv2 = getTextView(R.id.tv2);
        _edBarcode = getEditText(R.id.edBarcode);

        _bUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestUpdateNickname(); }
        });
    }

    /**
     * The nickname is always required. The barcode is required only under the same condition
     * onStart uses to show its field, so a hidden barcode field is never checked.
     */
    private void requestUpdateNickname() {
        String nickname = getEditText(R.id.edNickName).getText().toString();
        if (Utils.isAtLeastOneNullString(nickname)) {
            getEditText(R.id.edNickName).setError(getMessage(R.string.label_missingnickname));
            return;
        }

        // In case of initial setup or re-edit.. require both barcode and nickname
        if (_instance.getBarcodeDev() == null || _isEdit) {
            String barcode = getEditText(R.id.edBarcode).getText().toString();
            if (Utils.isAtLeastOneNullString(barcode)) {
                getEditText(R.id.edBarcode).setError(getMessage(R.string.label_missingbarcode));
                return;
            }

            setButtonClickable(_bUpdate,false);
            // Combined command: nickname, barcode and device id, in that order.
            HTTPNetworkController.getInstance().sendPacket(
                    BambasWebRequestDeviceUpdate.Create("UP_NICKNAME_AND_BARCODEDEV_BY_ID",nickname, barcode, _deviceId));
        } else {
            // Request nickname update...
            setButtonClickable(_bUpdate,false);
            // Nickname-only command for a device that already has a barcode and is not in edit
            // mode; whatever is in the barcode field is not sent.
            HTTPNetworkController.getInstance().sendPacket(
                    BambasWebRequestDeviceUpdate.Create("UP_NICKNAME_BY_ID",nickname,_deviceId));
        }
    }

    /**
     * Always clears the progress dialog and unlocks the button; only a failed device update
     * request adds the toast and the 500 ms vibration.
     */
    @Override protected void onNetworkException(final HTTPServerPacket packet) {
        post(new Runnable() {
            @Override public void run() {
                hideProgressDialog();
                setButtonClickable(_bUpdate,true);
                if (packet instanceof BambasWebRequestDeviceUpdate) {
                    Toast.makeText(ACDeviceChangeNickname.this,getMessage(R.string.lDeviceNotUpdated), Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(ACDeviceChangeNickname.this,getMessage(R.string.lDeviceNotFound), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            }
            // Success closes the screen through finishMe without a toast, unlike the failure cases
            // below.
            case DEVICE_UPDATED: {
                post(new Runnable(){
                    @Override public void run() {
                        hideProgressDialog();
                        finishMe();
                    }
                });
                break;
            }
            // Failures leave the screen open with the button clickable again and the entered
            // values untouched, so the user can resend.
            case FAIL_DEVICE_UPDATE: case ERROR_DEVICE_UPDATE: {
                post(new Runnable(){
                    @Override public void run() {
                        setButtonClickable(_bUpdate,true);
                        hideProgressDialog();
                        Toast.makeText(ACDeviceChangeNickname.this,getMessage(R.string.lDeviceNotUpdated), Toast.LENGTH_SHORT).show();
                        vibrate(500);
                    }
                });
                break;
            }
            default: return super.onBroadcastApplicationOverride(type, param);
        }

        return super.onBroadcastApplicationOverride(type, param);
    }

    /**
     * Only NONE is named here, and it breaks to the same super call the default uses, so every
     * network broadcast goes straight to the base activity.
     */
    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object param) {
        switch (type) {
            case NONE: break;
            default: return super.onBroadcastNetworkOverride(type, param);
        }

        return super.onBroadcastNetworkOverride(type, param);
    }

    @Override protected int[] getControlID() { return ControlID; }
    @Override protected int getLayoutID() { return R.layout.activity_device_change_nickname; }
}
