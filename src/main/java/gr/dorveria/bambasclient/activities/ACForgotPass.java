/*
 * Collects an email address, hands it to AuthManager for a password restore, and waits for the
 * answer as an ONRESTORERECEIVE application broadcast. The restore button is disabled while a
 * request is out. onRestoreReceive enables it again and then either moves on to ACForgotPassSent
 * or shows the returned message. Network broadcasts other than NONE are reported as not handled.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;
import com.dalderia.types.SystemmessageId;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACForgotPass extends AppActivity
{
    /**
     * View ids returned by getControlID to the base class; the ones used below are the email field
     * and the restore button.
     */
    private int[] ControlID = new int[]{
            R.id.edRestoreEmail,
            R.id.bRestorePass,
            R.id.pbConnecting,
    };

    private Button _bRestorePass;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int[] getControlID()
    {
        return ControlID;
    }

    @Override
    protected int getLayoutID()
    {
        return R.layout.activity_forgotpass;
    }

    @Override
    protected void onControlsFoundOverride()
    {
        // Kept in a field so that requestForgotPass can disable it and onRestoreReceive can enable
        // it again.
        _bRestorePass = getButton(R.id.bRestorePass);
        _bRestorePass.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                requestForgotPass();
            }
        });
    }

    private void requestForgotPass()
    {
        EditText edEmail = getEditText(R.id.edRestoreEmail);

        String email = edEmail.getText().toString();

        // When Utils reports the email as a null string, a message is shown and nothing is sent,
        // so the button stays enabled.
        if(Utils.isAtLeastOneNullString(email))
        {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        // Disabled before the request goes out; onRestoreReceive is the only place in this class
        // that enables it again.
        setButtonClickable(_bRestorePass, false);
        AuthManager.getInstance().requestForgotPass(email);
    }

    /**
     * The button is re-enabled before anything else, so every reply restores it, including replies
     * that lead nowhere. The message text is looked up only when the id carries one; otherwise it
     * stays empty. A reply with no id leads nowhere.
     */
    private void onRestoreReceive(OperationResult operationResult, Systemmessage systemmessage)
    {
        setButtonClickable(_bRestorePass, true);
        SystemmessageId systemmessageId = systemmessage.getSystemMessageId();
        String stringMessage = "";

        if(systemmessageId != null && systemmessageId.getId() != null)
        {
            stringMessage = getMessage(systemmessageId.getId());
        }

        if(systemmessageId == null)
        {
            return;
        }

        // Only SUCCEED and FAILED are acted on; any other result leaves the screen as it is, with
        // the button already re-enabled.
        switch (operationResult)
        {
            case SUCCEED:
            {
                switch (systemmessageId)
                {
                    // On success, only the SM_0x1219 id moves on to the sent screen; any other
                    // success id does nothing further.
                    case SM_0x1219:
                    {
                        startActivity(this, ACForgotPassSent.class);
                        finish(this);

                        break;
                    }
                }

                break;
            }

            case FAILED:
            {
                switch (systemmessageId)
                {
                    // SM_0x1218 is the one failure shown to the user, using the text looked up
                    // above, and the screen stays open for another try.
                    case SM_0x1218:
                    {
                        showOkMessage(stringMessage);
                        break;
                    }

                    // Every other failure id still moves on to ACForgotPassSent, the same as the
                    // successful reply.
                    default:
                    {
                        startActivity(this, ACForgotPassSent.class);
                        finish(this);

                        break;
                    }
                }
            }
        }
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcastTypeApplication, Object object)
    {
        Object[] objects;

        // A payload that is not an Object[] leaves objects null. ONRESTORERECEIVE reads the
        // OperationResult from index 0 and the Systemmessage from index 1.
        if (object instanceof Object[])
        {
            objects = (Object[]) object;
        } else
        {
            objects = null;
        }

        switch (broadcastTypeApplication)
        {
            case NONE:
                break;
            case ONRESTORERECEIVE:
            {
                onRestoreReceive((OperationResult)objects[0], (Systemmessage)objects[1]);
                break;
            }
            // Returns false for application types this screen does not handle, and true for NONE
            // and ONRESTORERECEIVE.
            default:
                return false;
        }
        return true;
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork broadcastTypeNetwork, Object object)
    {
        switch (broadcastTypeNetwork)
        {
            case NONE:
            {
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
