/*
 * Login screen that authenticates with email and password or with a Google account, then routes by
 * the outcome. Credentials go through requestAuth to AuthManager with the login and register
 * buttons disabled. The answer comes back in onAuthReceive, which re-enables them and either opens
 * ACNavigation or marks the input field at fault. Google sign-in starts the platform sign-in
 * activity, and onActivityResult passes its result to AuthManager. An ONNEEDACTIVATION broadcast
 * sends the user to ACRegisterHere instead, and a network exception re-enables the login button.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.types.SystemmessageId;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACLogin extends AppActivity {

	private Button _bLogin;
	private ImageButton _bClose;
	private Button _bForgotPass;

	private Button _bRegister;
	private TextInputLayout _emailTIL;
	private TextInputLayout _passTIL;
	
	/**
	 * Control ids handed to the base class through getControlID.
	 */
	private int[] ControlID = new int[] {
			R.id.edEmail,
			R.id.edPassword,
			R.id.bLogin,
			R.id.bStartRegister,
			R.id.bForgotPass,
			R.id.pbConnecting,
			R.id.text_input_email,
			R.id.text_input_password
	};





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onControlsFoundOverride() {


        // These layouts carry the error texts that onAuthReceive sets for a failed login.
        _emailTIL = (TextInputLayout) findViewById(R.id.text_input_email);
        _passTIL = (TextInputLayout) findViewById(R.id.text_input_password);
	
		_bRegister = getButton(R.id.bStartRegister);
        _bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ACLogin.this, ACRegister.class, false);


            }
        });



        _bForgotPass = getButton(R.id.bForgotPass);
        _bForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(ACLogin.this, ACForgotPass.class, false);
            }
        });


        // Enter on the email field is consumed and does nothing, so it does not submit the form.
        getEditText(R.id.edEmail).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER);
            }
        });

        // Enter on the password field submits just like the login button; only the ACTION_DOWN
        // half triggers it, so one press sends one request.
        getEditText(R.id.edPassword).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER)){
                    requestAuth();
                    return true;
                }
                return false;
            }
        });



        _bLogin = getButton(R.id.bLogin);
        _bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAuth();
            }
        });




        SignInButton _bgoogleSigninButton = findViewById(R.id.bGoogle_sign_in_button);
        _bgoogleSigninButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for an ID token issued for the configured web client id, plus the email
                // address; the result comes back under GOOGLE_SIGN_IN in onActivityResult.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.google_signin_webclientid))
                        .requestEmail()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(ACLogin.this, gso);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RequestCodes.GOOGLE_SIGN_IN.getId());

            }
        });


    }

    private void requestAuth() {
        String email = getEditText(R.id.edEmail).getText().toString();
        String password = getEditText(R.id.edPassword).getText().toString();
        // If the utility check flags either value, a message is shown and no request is sent.
        if(Utils.isAtLeastOneNullString(email, password)){
            showOkMessage(getMessage(R.string.label_missingcredentials));
        } else {
            // Both buttons stay disabled until onAuthReceive re-enables them, which keeps a second
            // request from being sent while one is pending; a network exception re-enables only
            // the login button.
            setButtonClickable(_bLogin, false);
            setButtonClickable(_bRegister, false);
            AuthManager.getInstance().requestAuth(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, email, password, "");
        }
    }

    @Override
    protected void onAuthReceive(final OperationResult result, final Systemmessage message) {
        System.out.println("onAuthReceive ACLOGIN");
        setButtonClickable(_bLogin, true);
        setButtonClickable(_bRegister, true);

        // message must be non-null, since its id is read before the result is checked.
        final SystemmessageId msgId = message.getSystemMessageId();
        // Results other than SUCCEED and FAILED only re-enable the buttons.
        switch (result) {
            case SUCCEED:
                startActivity(this, ACNavigation.class, false);
                finishMe();
                break;
            case FAILED:
                // A null message id gives an empty text, and the posted block below then clears
                // both field errors.
                final String messageText = (msgId != null) ? this.getMessage(msgId.getId()) : "";
                showOkMessage(messageText);
                // The field errors are changed inside a Runnable handed to post, as view updates.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (msgId == null) {
                            _passTIL.setError(null);
                            _emailTIL.setError(null);
                            return;
                        }
                        // SM_0x1000 marks the email field, SM_0x1007 marks the password field,
                        // SM_0x1060 leaves both errors as they were, and any other id clears both.
                        switch (msgId) {
                            case SM_0x1000:
                                _emailTIL.setError(messageText);
                                _passTIL.setError(null);
                                break;
                            case SM_0x1007:
                                _passTIL.setError(messageText);
                                _emailTIL.setError(null);
                                break;
                            case SM_0x1060:
                                break;
                            default:

                                _passTIL.setError(null);
                                _emailTIL.setError(null);
                        }
                    }
                });
                break;
        }
    }


    /**
     * Triggered by the ONNEEDACTIVATION broadcast; the screen switch is posted, and this screen
     * then closes.
     */
    private void onNeedActivation(){
        post(new Runnable() {
            @Override
            public void run() {
                startActivity(ACLogin.this, ACRegisterHere.class,false);
                finishMe();
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onNetworkException(HTTPServerPacket packet) {
        // Lets the user retry after a failure at network level; the register button keeps its
        // disabled state.
        post(new Runnable() {
            @Override
            public void run() {
                setButtonClickable(_bLogin,true);
            }
        });

    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object object) {

        switch (type) {
            case NONE: {
                break;
            }
            case ONNEEDACTIVATION : {
                onNeedActivation();
                break;
            }
            default: {
                return super.onBroadcastApplicationOverride(type, object);
            }
        }

        return super.onBroadcastApplicationOverride(type, object);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object object) {

        switch (type) {
            case NONE: {
                break;
            }

            default: {
                return super.onBroadcastNetworkOverride(type, object);
            }
        }

        return super.onBroadcastNetworkOverride(type, object);
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_login;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same exit-confirmation handling as the intro screen: CONFIRM_EXIT under PROCEED shuts
        // the app down.
        if(requestCode == RequestCodes.PROCEED.getId()){
            if(resultCode == ResponseCodes.CONFIRM_EXIT.getId()) {
                ShutdownManager.getInstance().shutdown();
            }
        }

        if (requestCode == RequestCodes.GOOGLE_SIGN_IN.getId()) {
            // The task's success is checked straight away. Success goes to AuthManager, and
            // failure shows a fixed text with the exception's message appended in parentheses.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if(task.isSuccessful())
                AuthManager.getInstance().handleSignInResult(task);
            else
                showOkMessage("Δεν ήταν δυνατή η σύνδεση με τον google λογαριασμό σας (" + task.getException().getMessage() + ")");
        }
    }
}
