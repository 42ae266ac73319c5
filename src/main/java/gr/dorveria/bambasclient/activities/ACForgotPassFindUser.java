/*
 * Middle step of the password reset. It takes the token the user typed, keeps it as the hash, and
 * asks the server for the matching user through HTTPNetworkController. Replies arrive as network
 * broadcasts. USER_ID carries the user id as a plain String and leads to ACForgotPassComplete with
 * the id and hash as extras. USER_NOT_FOUND and USER_TOKEN_NOT_FOUND carry a result and message
 * pair handled by onUserResponse. The _hash field is shared between sending the request and
 * handling USER_ID, so requestUser has to run first.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.auth.AuthRequestUserDataWithHash;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;
import com.dalderia.types.SystemmessageId;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACForgotPassFindUser extends AppActivity
{
    private int[] ControlID = new int[]{
            R.id.pbRoutePageLoading,
            R.id.edToken,
            R.id.bSearch,
    };

    private Button _bSearch;
    /**
     * Set from the token in requestUser and read in onUserFound to pass along as the "hash" extra.
     */
    private String _hash;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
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
        return R.layout.activity_forgot_pass_find_user;
    }

    private void onUserResponse(OperationResult operationResult, Systemmessage systemmessage)
    {
        // The progress bar and search button are reset through post before the message is
        // examined. Every not-found reply therefore makes the button clickable again, even one
        // that returns early below.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                onShowProgressBar(false, R.id.pbRoutePageLoading);
                setButtonClickable(_bSearch, true);
            }
        });

        SystemmessageId systemmessageId = systemmessage.getSystemMessageId();
        String stringMessage = "";

        if(systemmessageId != null && systemmessageId.getId() != null)
        {
            stringMessage = getMessage(systemmessageId.getId());
        }

        // A reply with no message id stops here without showing anything.
        if(systemmessageId == null)
        {
            return;
        }

        // Only FAILED replies are acted on, and of those only SM_0x1218 and SM_0x1220 show their
        // looked-up text. Every other combination just leaves the screen ready for a new search.
        switch (operationResult)
        {
            case FAILED:
            {
                switch (systemmessageId)
                {
                    case SM_0x1218:
                    case SM_0x1220:
                    {
                        showOkMessage(stringMessage);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void requestUser()
    {
        EditText edToken = getEditText(R.id.edToken);

        String token = edToken.getText().toString();

        // A token reported as a null string shows a missing-credentials message and sends nothing.
        if (Utils.isAtLeastOneNullString(token))
        {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        post(new Runnable()
        {
            @Override
            public void run()
            {
                onShowProgressBar(false, R.id.pbRoutePageLoading);
                setButtonClickable(_bSearch, false);
            }
        });

        // The token is stored before sending because the USER_ID reply carries only the user id,
        // and onUserFound needs the token for the next screen.
        _hash = token;
        HTTPNetworkController.getInstance().sendPacket(AuthRequestUserDataWithHash.Create(_hash));
    }

    private void onUserFound(final String userId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // The extra keys "userid" and "hash" must match what ACForgotPassComplete reads in
                // its onCreate.
                Intent intent = new Intent(ACForgotPassFindUser.this, ACForgotPassComplete.class);
                intent.putExtra("userid",   userId);
                intent.putExtra("hash",     _hash);
                startActivity(intent);
                finish(ACForgotPassFindUser.this);
            }
        });
    }

    @Override
    protected void onControlsFoundOverride()
    {
        _bSearch = getButton(R.id.bSearch);
        _bSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                requestUser();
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
        Object[] objects;

        // Not-found replies send an Object[] with the OperationResult at index 0 and the
        // Systemmessage at index 1. USER_ID sends a String, which leaves objects null, so that
        // case casts object directly instead.
        if (object instanceof Object[])
        {
            objects = (Object[]) object;
        } else
        {
            objects = null;
        }

        switch (broadcastTypeNetwork)
        {
            case NONE:
                break;
            case USER_NOT_FOUND:
            {
                onUserResponse((OperationResult)objects[0], (Systemmessage) objects[1]);
                break;
            }

            case USER_TOKEN_NOT_FOUND:
            {
                onUserResponse((OperationResult)objects[0], (Systemmessage) objects[1]);
                break;
            }

            case USER_ID:
            {
                String userId = (String) object;
                onUserFound(userId);
                break;
            }

            // Other network types return false; NONE and the three handled replies return true.
            default:
                return false;
        }
        return true;
    }
}
