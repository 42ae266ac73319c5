/*
 * Lets the user set a new password. The three fields are checked locally, then the new password
 * goes to AuthManager, and the change button stays disabled until a network broadcast or a network
 * exception reports the outcome. On UP_PASSWORD the screen shows a toast and leaves through
 * onBackPressed. On ERROR_UP_USER_DATA or a network exception it only makes the button clickable
 * again so the user can retry. Every broadcast, handled or not, is still passed on to the base
 * activity.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.model.instance.AppActivity;

@SuppressWarnings("unused")
public class ACChangePass extends AppActivity {

    private Button _bChangePass;

    /**
     * Ids of the controls this screen uses, handed to the base activity through getControlID.
     */
    private int[] ControlID = {
            R.id.bChangePass,
            R.id.edOldPassword,
            R.id.edPassword,
            R.id.edCPassword
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onControlsFoundOverride() {
        _bChangePass = getButton(R.id.bChangePass);

        _bChangePass.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPassChangeRequest(); }});
    }

    /**
     * Reads all three fields on each click. It stops with a message if
     * Utils.isAtLeastOneNullString flags any field, or if the new password and its confirmation
     * differ. Only then does it disable the button and ask AuthManager for the change with the new
     * password.
     */
    private void onPassChangeRequest() {
        String oldpass  = getEditText(R.id.edOldPassword).getText().toString();
        String newpass  = getEditText(R.id.edPassword).getText().toString();
        String cpass    = getEditText(R.id.edCPassword).getText().toString();

        if (Utils.isAtLeastOneNullString(oldpass, newpass, cpass)) {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        if (!Utils.isSameString(newpass, cpass)) {
            showOkMessage(getMessage(R.string.label_passmismatch));
            return;
        }

        // Disabling here blocks repeated submissions while the request is open; the broadcast and
        // exception handlers below make it clickable again.
        setButtonClickable(_bChangePass,false);
        AuthManager.getInstance().requestChangePass(newpass);
    }

    private void onUpdateFailed() {
        post(new Runnable() {
            @Override public void run() {
                setButtonClickable(_bChangePass,true);
            }
        });
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onNetworkException(HTTPServerPacket packet) {
        post(new Runnable() {
            @Override public void run() {
                setButtonClickable(_bChangePass,true);
            }
        });
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object param) {
        switch (type) {
            case NONE: break;
            default: return super.onBroadcastApplicationOverride(type, param);
        }

        return super.onBroadcastApplicationOverride(type, param);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object param) {
        // Cases that only break still reach the super call after the switch, so the base activity
        // sees every network broadcast.
        switch (type) {
            case NONE: break;
            case UP_PASSWORD: {
                post(new Runnable() {
                    @Override public void run() {
                        setButtonClickable(_bChangePass,true);
                        Toast.makeText(ACChangePass.this, getMessage(R.string.label_updated), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                });
                break;
            }
            case ERROR_UP_USER_DATA: {
                onUpdateFailed();
                break;
            }
            default: return super.onBroadcastNetworkOverride(type, param);
        }

        return super.onBroadcastNetworkOverride(type, param);
    }

    /**
     * A PROCEED request answered with CONFIRM_EXIT calls ShutdownManager.shutdown; any other
     * request or result code is left to the base class alone.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (resultCode == ResponseCodes.CONFIRM_EXIT.getId()) {
                ShutdownManager.getInstance().shutdown();
            }
        }
    }

    @Override protected int[] getControlID() { return ControlID; }
    @Override protected int getLayoutID() { return R.layout.activity_change_pass; }
}
