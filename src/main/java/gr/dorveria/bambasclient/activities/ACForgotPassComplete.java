/*
 * Final step of the password reset. It receives the user id and hash from ACForgotPassFindUser,
 * asks for the new password twice, and sends it with an UP_PASSWORD update request through
 * HTTPNetworkController. When an UP_PASSWORD network broadcast arrives, the screen opens ACLogin
 * and finishes itself. Application broadcasts other than NONE are reported as not handled.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.auth.AuthRequestUserDataUpdateWithHash;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACForgotPassComplete extends AppActivity
{
    private int[] ControlID = new int[]{
            R.id.pbRoutePageLoading,
            R.id.edToken,
            R.id.edPass,
            R.id.edCPass,
            R.id.bComplete,
    };

    private Button _bComplete;

    /**
     * Both come from the launching Intent's extras in onCreate and are sent unchanged with the
     * update; each is null if its extra is absent.
     */
    private String _userId;
    private String _hash;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The keys "userid" and "hash" must match the ones ACForgotPassFindUser puts on the
        // Intent.
        _userId = intent.getStringExtra("userid");
        _hash = intent.getStringExtra("hash");

        // Writes the received user id to standard output.
        System.out.println("user id is: " + _userId);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected int[] getControlID()
    {
        return ControlID;
    }

    @Override
    protected int getLayoutID()
    {
        return R.layout.activity_forgot_pass_complete;
    }

    private void requestForgotPass()
    {
        EditText edPass = getEditText(R.id.edPass);
        EditText edCPass = getEditText(R.id.edCPass);

        String pass = edPass.getText().toString();
        String cPass = edCPass.getText().toString();

        // If either field is reported as a null string, a missing-credentials message is shown
        // before any comparison and nothing is sent.
        if (Utils.isAtLeastOneNullString(pass, cPass))
        {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        // The two entries must match; on a mismatch a message is shown and no packet is built.
        if(!Utils.isSameString(pass, cPass))
        {
            showOkMessage(getMessage(R.string.label_passmismatch));
            return;
        }

        // The progress bar and button changes are queued through post rather than made directly in
        // this method.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                onShowProgressBar(false, R.id.pbRoutePageLoading);
                _bComplete.setEnabled(false);
            }
        });

        // The operation name, the hash typed on the previous screen, the user id and the new
        // password are passed to the packet factory in that order.
        HTTPNetworkController.getInstance().sendPacket(AuthRequestUserDataUpdateWithHash.Create(  "UP_PASSWORD",
                                                                                                        _hash,
                                                                                                        _userId,
                                                                                                        pass));
    }

    @Override
    protected void onControlsFoundOverride()
    {
        _bComplete = getButton(R.id.bComplete);
        _bComplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                requestForgotPass();
            }
        });
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcastTypeApplication, Object object)
    {
        switch (broadcastTypeApplication)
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
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork broadcastTypeNetwork, Object object)
    {
        switch (broadcastTypeNetwork)
        {
            case NONE:
            {
                break;
            }
            // The payload object is not inspected, so any UP_PASSWORD broadcast leads to ACLogin.
            case UP_PASSWORD:
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity(ACForgotPassComplete.this, ACLogin.class);
                        finish(ACForgotPassComplete.this);
                    }
                });
                break;
            }
            // Other network types return false; NONE and UP_PASSWORD return true.
            default:
                return false;
        }
        return true;
    }
}
