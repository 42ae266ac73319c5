/*
 * Shows a progress screen with one message line that the user cannot dismiss with Back. The
 * message is chosen from the intent in onCreate and can be replaced by an ONPROGRESSUPDATE
 * broadcast carrying a String. The screen closes on an ONHIDEPROGRESS broadcast, or in onStart
 * when the intent shows that a hide already happened.
 */
package gr.dorveria.bambasclient.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.AppActivity;

/**
 * Activity class.
 */
public class ACProgress extends AppActivity
{
    private int[] ControlID =
            {
            };


    private TextView _dialogMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // A nonzero DIALOGMSG extra is used as a string resource id; 0, which is also the default
        // when the extra is absent, falls back to the DIALOGMSGSTR text extra. _dialogMsg has to
        // be set by onControlsFoundOverride before this point.
        int message = getIntent().getIntExtra(Data.DIALOGMSG.getValue(), 0);

        if (message == 0)
        {
            _dialogMsg.setText(getIntent().getStringExtra(Data.DIALOGMSGSTR.getValue()));
        }
        else
        {
            _dialogMsg.setText(message);
        }
    }


    protected void onStart()
    {
        super.onStart();
        // A hide sent after this screen was asked for, but before it listened, still closes it.
        if (getIntent().getIntExtra("progresshides", progressHides) != progressHides)
        {
            finish(this);
        }
    }


    protected void onControlsFoundOverride()
    {
        _dialogMsg = (TextView) findViewById(R.id.tvDialogMsg);
    }


    /**
     * The text change is posted rather than set directly; MSG is final so the Runnable can capture
     * it.
     */
    private void updateMessage(final String MSG)
    {
        post(new Runnable()
        {
            public void run()
            {
                _dialogMsg.setText(MSG);
            }
        });
    }


    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object Package)
    {
        switch (type)
        {
            case ONHIDEPROGRESS:
            {
                // No break follows, so the update case and then the base call also run; a String
                // Package would still change the text after finish.
                finish(this);
            }

            case ONPROGRESSUPDATE:
            {
                if (Package instanceof String)
                {
                    updateMessage((String) Package);
                }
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
        return R.layout.activity_progress;
    }


    protected boolean validateVersion()
    {
        return false;
    }


    /**
     * Left empty so Back does nothing while progress is shown; the screen closes only through the
     * finish calls above.
     */
    @Override
    public void onBackPressed()
    {
    }
}
