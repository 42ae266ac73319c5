/*
 * Registers a new account with an email and a password, then sends the user to the login screen.
 * onRegisterRequest validates the form and, if every check passes, disables the Register button
 * and asks AuthManager to register. The answer comes back as an ONREGISTERRECEIVE application
 * broadcast, which is handled in onRegisterReceive. On success a popup is raised with the PROCEED
 * request code, and its result in onActivityResult opens ACLogin and closes this screen. A network
 * exception re-enables the button so the user can retry.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.SystemmessageId;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;

/**
 * Activity class.
 */
public class ACRegister extends AppActivity
{
    private int[] ControlID =
            {
                    R.id.edRegEmail, // Declared as _edRegEmail
                    R.id.edRegPhone, // Declared as _edRegPhone
                    R.id.edRegPassword, // Declared as _edRegPassword
                    R.id.edRegCPassword, // Declared as _edRegCPassword
                    R.id.bRegister, // Declared as _bRegister
                    R.id.bLogin, // Declared as _bLogin
                    R.id.pbConnecting, // Declared as _pbConnecting
            };


    private Button _bRegister;


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    protected void onControlsFoundOverride()
    {
        _bRegister = getButton(R.id.bRegister);
        _bRegister.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onRegisterRequest();
            }
        });


        // The login link goes back rather than starting a new screen.
        findViewById(R.id.bLogin).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });


        getTextView(R.id.tvTerms).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showOkMessage(R.string.label_termsdetails);
            }
        });
    }


    private void onRegisterRequest()
    {
        String email = getEditText(R.id.edRegEmail).getText().toString();
        String password = getEditText(R.id.edRegPassword).getText().toString();
        String cPassword = getEditText(R.id.edRegCPassword).getText().toString();


        // Checks run in this order and stop at the first failure: missing field, bad email,
        // password mismatch, terms not accepted; each shows its own message and leaves the button
        // enabled.
        if (Utils.isAtLeastOneNullString(email, password, cPassword))
        {
            showOkMessage(getMessage(R.string.label_missingcredentials));

            return;
        }


        if (!Utils.isValidEmail(email))
        {
            showOkMessage(getMessage(R.string.label_wrong_email));

            return;
        }


        if (!Utils.isSameString(password, cPassword))
        {
            showOkMessage(getMessage(R.string.label_passmismatch));

            return;
        }


        if (!getCheckBox(R.id.cbAcceptTerms).isChecked())
        {
            showOkMessage(R.string.label_acceptterms);

            return;
        }


        setButtonClickable(_bRegister, false);


        // Email fills both the third and the fifth argument, and the last one is empty.
        AuthManager.getInstance().requestRegister(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, email, password, email, "");
    }


    private void onRegisterReceive(OperationResult operationResult, Systemmessage systemmessage)
    {
        // Re-enabled first, so the button is usable again whatever the result.
        setButtonClickable(_bRegister, true);


        SystemmessageId systemmessageId = systemmessage.getSystemMessageId();


        // Stays empty when the message id or its value is null, so the popup or alert then shows
        // no text.
        String msg = "";


        if ((systemmessageId != null) && (systemmessageId.getId() != null))
        {
            msg = getMessage(systemmessageId.getId().intValue());
        }


        // Any result other than SUCCEED or FAILED gets no message.
        switch (operationResult)
        {
            case SUCCEED:
            {
                onPopupSend(PopupType.OK, msg, RequestCodes.PROCEED);
            }
            break;
            case FAILED:
            {
                showOkMessage(msg);
            }
            break;
        }
    }


    protected void onNetworkException(HTTPServerPacket Packet)
    {
        // Only restores the button; no message is shown from here.
        this.post(new Runnable()
        {
            public void run()
            {
                setButtonClickable(_bRegister, true);
            }
        });
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        // Any result code for PROCEED leads to login, so the user moves on whichever way the popup
        // was closed.
        if (requestCode == RequestCodes.PROCEED.getId())
        {
            startActivity(getBaseContext(), ACLogin.class, false);

            finishMe();
        }
    }


    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object Package)
    {
        Object[] args = null;


        // Anything that is not an Object[] leaves args null.
        if (Package instanceof Object[])
        {
            args = (Object[]) Package;
        }


        switch (type)
        {
            case ONREGISTERRECEIVE:
            {
                // Expects args to hold the OperationResult and then the Systemmessage; with no
                // break, control goes on to the NONE case, so the base result is still returned.
                onRegisterReceive((OperationResult) args[0], (Systemmessage) args[1]);
            }

            case NONE:
            {
                return super.onBroadcastApplicationOverride(type, Package);
            }

            default:
            {
                return super.onBroadcastApplicationOverride(type, Package);
            }
        }
    }


    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object Package)
    {
        switch (type)
        {
            case NONE:
            {
                return super.onBroadcastNetworkOverride(type, Package);
            }

            default:
            {
                return super.onBroadcastNetworkOverride(type, Package);
            }
        }
    }


    protected int[] getControlID()
    {
        return ControlID;
    }


    protected int getLayoutID()
    {
        return R.layout.activity_register;
    }
}
