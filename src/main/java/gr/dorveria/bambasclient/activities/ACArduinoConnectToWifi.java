/*
 * Lets the user send a network name and password to the device. The name arrives in the "ssid"
 * intent extra and is written into the edEmail field each time the screen starts. Pressing Enter
 * in the password field or tapping bLogin calls connectToNetwork. That method checks both values
 * and sends an ARDURequestConnectToNetwork packet through HTTPNetworkController. getControlID and
 * getLayoutID supply the view ids and layout to the AppActivity base, and onControlsFoundOverride
 * is where this class attaches its listeners.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestConnectToNetwork;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACArduinoConnectToWifi extends AppActivity {
    /**
     * The ids are used as they stand: edEmail holds the network name and edPassword holds the
     * network password.
     */
    private int[] ControlID = {R.id.edEmail, R.id.edPassword, R.id.bLogin, R.id.pbConnecting, R.id.text_input_email, R.id.text_input_password};
    TextInputLayout _emailTIL, _passTIL;
    Button _bLogin;
    private String _ssid ;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras _ssid stays null; with extras but no "ssid" key it becomes "".
            _ssid = bundle.getString("ssid", "");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so anything the user typed in the
        // name field is replaced by the intent's value on return.
        getEditText(R.id.edEmail).setText(_ssid);
    }

    @Override
    protected void onControlsFoundOverride() {
        _emailTIL = (TextInputLayout) findViewById(R.id.text_input_email);
        _passTIL = (TextInputLayout) findViewById(R.id.text_input_password);

        getEditText(R.id.edEmail).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent ke) {
                // Enter in the name field is consumed and does nothing, so only Enter in the
                // password field submits.
                if ((ke.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        getEditText(R.id.edPassword).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent ke) {
                // If the event is a key-down event on the "enter" button
                if ((ke.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    connectToNetwork();


                    return true;
                }
                return false;
            }
        });

        _bLogin = getButton(R.id.bLogin);
        _bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToNetwork();
            }
        });


    }

    private void connectToNetwork() {
        String ssid = getEditText(R.id.edEmail).getText().toString();
        String wifiPassword = getEditText(R.id.edPassword).getText().toString();


        // If the check rejects either value, a message is shown and no packet is sent.
        if (Utils.isAtLeastOneNullString(ssid, wifiPassword)) {
            showOkMessage(getMessage(R.string.label_missingcredentials));
        } else {
            Toast.makeText(this, "Trying to connect: " + ssid, Toast.LENGTH_SHORT).show();

            // The method only sends the request; it neither waits for nor reads any reply.
            HTTPNetworkController.getInstance().sendPacket(ARDURequestConnectToNetwork.Create(ssid,wifiPassword));
        }

    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcastType, Object data) {
        // Every broadcast type ends in the base handler; the NONE case changes nothing.
        switch (broadcastType) {

            case NONE:
                return super.onBroadcastApplicationOverride(broadcastType, data);
        }
        return super.onBroadcastApplicationOverride(broadcastType, data);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork broadcastType, Object data) {
        switch (broadcastType) {

            // Every network broadcast is handed on to the base class unchanged.
            case NONE:
                break;

            default:
                return super.onBroadcastNetworkOverride(broadcastType, data);
        }
        return super.onBroadcastNetworkOverride(broadcastType, data);
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A CONFIRM_EXIT answer to a PROCEED request shuts the whole application down.
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (resultCode == ResponseCodes.CONFIRM_EXIT.getId()) {
                ShutdownManager.getInstance().shutdown();
            }
        }
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_arduino_connect_to_wifi;
    }


}
