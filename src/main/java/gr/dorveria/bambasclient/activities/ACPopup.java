/*
 * Shows a message with an OK button, or Yes and No buttons, and returns the user's choice to the
 * activity that started it. The caller supplies the text in the popupmessage extra, the PopupType
 * ordinal in popuptype, and the result code to hand back in popupresult. onCreate makes the
 * matching buttons visible and attaches listeners only to those. Each listener routes to
 * onButtonClick, which sets the result with the choice as the intent data and closes the screen.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.PopupType;
import com.dalderia.types.ResponseCodes;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.AppActivity;

/**
 * Activity class.
 */
public class ACPopup extends AppActivity
{
    private int[] ControlID =
            {
                    R.id.bYes,
                    R.id.bNo,
                    R.id.bOK,
                    R.id.tvMessage,
            };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // The message is applied only when it is non-empty and the tvMessage view exists;
        // otherwise the layout's own text stays.
        String msg = getIntent().getStringExtra("popupmessage");

        if ((!Utils.isNullString(msg)) && (getTextView(R.id.tvMessage) != null))
        {
            getTextView(R.id.tvMessage).setText(msg);
        }


        // The extra is an ordinal into PopupType.values(); when missing it defaults to 0, the
        // first constant, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        PopupType type = PopupType.values()[getIntent().getIntExtra("popuptype", 0)];

        switch (type)
        {
            case OK:
            {
                getButton(R.id.bOK).setVisibility(View.VISIBLE);
                onRegisterOk();
            }
            break;
            case YESNO:
            {
                getButton(R.id.bYes).setVisibility(View.VISIBLE);
                getButton(R.id.bNo).setVisibility(View.VISIBLE);
                onRegisterNo();
                onRegisterYes();
            }
            break;
            // Set up the same as YESNO: only Yes and No are shown and wired.
            case YESNOCANCEL:
            {
                getButton(R.id.bYes).setVisibility(View.VISIBLE);
                getButton(R.id.bNo).setVisibility(View.VISIBLE);
                onRegisterNo();
                onRegisterYes();
            }
            break;
            // Any other type shows no button and attaches no listener.
            default:
            {
            }
            break;
        }
    }


    protected void onStart()
    {
        super.onStart();
    }


    protected void onControlsFoundOverride()
    {
    }


    private void onRegisterOk()
    {
        getButton(R.id.bOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onButtonClick((Button)v);
            }
        });
    }


    private void onRegisterYes()
    {
        getButton(R.id.bYes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onButtonClick((Button)v);
            }
        });
    }


    private void onRegisterNo()
    {
        getButton(R.id.bNo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onButtonClick((Button)v);
            }
        });
    }


    /**
     * All three buttons share this handler and are told apart by view id.
     */
    private void onButtonClick(Button button)
    {
        Intent resultIntent = new Intent();

        // Code returned for OK and Yes; with no popupresult extra it is -1, the same value as
        // Activity.RESULT_OK.
        int resultCode = getIntent().getIntExtra("popupresult", -1);

        switch (button.getId())
        {
            case R.id.bOK:
            {
                resultIntent.setData(Uri.parse("OK"));

                setResult(resultCode, resultIntent);
            }
            break;
            case R.id.bYes:
            {
                resultIntent.setData(Uri.parse("YES"));

                setResult(resultCode, resultIntent);
            }
            break;
            // No never returns the caller's code: it returns ResponseCodes.NONE, so a caller
            // testing for its own code sees No as not confirmed.
            case R.id.bNo:
            {
                resultIntent.setData(Uri.parse("NO"));

                setResult(ResponseCodes.NONE.getId(), resultIntent);
            }
            break;
        }

        // Runs after setResult so the chosen result is in place when the popup closes.
        finishMe();
    }


    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object Package)
    {
        switch (type)
        {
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
        return R.layout.activity_popup;
    }
}
