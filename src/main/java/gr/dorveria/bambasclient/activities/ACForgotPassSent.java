/*
 * Confirmation screen shown after a restore request. Its single button opens ACForgotPassFindUser,
 * where the token is entered, and finishes this screen; the screen reacts to no broadcasts beyond
 * NONE.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACForgotPassSent extends AppActivity
{
    /**
     * bOpenMail is the only control id; its listener is attached in onControlsFoundOverride.
     */
    private int[] ControlID = new int[]{
            R.id.bOpenMail
    };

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
        return R.layout.activity_forgotpass_sent;
    }

    @Override
    protected void onControlsFoundOverride()
    {
        // Starts ACForgotPassFindUser and finishes this activity, so the token screen replaces
        // this one.
        getButton(R.id.bOpenMail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(ACForgotPassSent.this, ACForgotPassFindUser.class);
                finish(ACForgotPassSent.this);
            }
        });
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcastTypeApplication, Object object)
    {
        // Both broadcast handlers accept only NONE and return false for every other type, so no
        // server reply changes this screen.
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
