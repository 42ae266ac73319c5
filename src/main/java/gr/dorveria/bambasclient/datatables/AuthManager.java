/*
 * Drives the client's login life cycle: it sends auth, registration, activation, password and
 * logout packets through HTTPNetworkController and reacts to replies that arrive as network
 * broadcasts, which onBroadcastNetwork routes to private handlers. Session data lives in one
 * LoginInstance, seeded at construction with the token saved in preferences. Two AtomicBooleans
 * mark a login or register-here request in flight and are released by the matching reply or by
 * network exceptions. Failed logins can schedule a delayed re-authentication on the thread pool,
 * while successful ones send further data requests and raise application broadcasts.
 */
package gr.dorveria.bambasclient.datatables;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.auth.AuthRequestActivation;
import com.dalderia.network.http.serverpackets.auth.AuthRequestForgot;
import com.dalderia.network.http.serverpackets.auth.AuthRequestLogin;
import com.dalderia.network.http.serverpackets.auth.AuthRequestLogout;
import com.dalderia.network.http.serverpackets.auth.AuthRequestRegister;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestUserData;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestUserDataUpdate;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestUserRegisterHere;
import com.dalderia.network.http.serverpackets.peri.PeriWebRequestPersonalData;
import com.dalderia.network.http.serverpackets.peri.PeriWebRequestPersonalInvoiceData;
import com.dalderia.types.ActivatedStatus;
import com.dalderia.types.AuthMethod;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.OperationResult;
import com.dalderia.types.PeriPDRequestType;
import com.dalderia.types.Preferences;
import com.dalderia.types.SystemmessageId;
import com.dalderia.utils.Utils;

import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.interfaces.TableInterface;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AddressInstance;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.LoginInstance;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthManager implements BroadcastListenerInterface, TableInterface
{
	/**
	 * Shared session state read and written by the requests and handlers here; wiped by onLogout
	 * and clear.
	 */
	private LoginInstance _loginInstance;
    /**
     * Set by doAuth and released by onAuthReceive or a network exception; while it is set, further
     * auth calls are dropped instead of being sent twice.
     */
    private AtomicBoolean _isLoggingIn;
    /**
     * Guards doRegisterHere the same way; released by its success or error broadcast, by logout
     * and by network exceptions.
     */
    private AtomicBoolean _isRegisteringHere;
    /**
     * Retry delay in seconds; it is multiplied by 1000 when scheduled, so 5 becomes 5000.
     */
    private int _reconnectDelay;
    /**
     * Handle of the pending re-auth task, kept so that clear can cancel it.
     */
    private Future<?> _reconnectTask;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that construction happen once.
     */
    private static class SingletonHolder
    {
        protected static final AuthManager _instance = new AuthManager();
    }

    private AuthManager()
    {
        this._isLoggingIn = new AtomicBoolean(false);
        this._isRegisteringHere = new AtomicBoolean(false);
        this._reconnectDelay = 5;
        this._reconnectTask = null;

        // Registering in the constructor means network results reach this manager from the moment
        // it exists.
        BroadcastTable.getInstance().registerListener(this);

        _loginInstance = LoginInstance.Create();
        // Restores the saved token so handleLogin can try a token login without asking the user.
        String token = (String)StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.LOGIN_TOKEN, String.class);
        if (token != null)
        {
            _loginInstance.setToken(token);
        }
    }

    public boolean requestRegisterHere()
    {
        return doRegisterHere();
    }

    private boolean doRegisterHere()
    {

        // getAndSet checks and claims the flag in one step, so a second call while a request is
        // pending returns false and sends nothing.
        if (_isRegisteringHere.getAndSet(true))
        {
            return false;
        }

        // The address, company and contact values are fixed literals, and the company string fills
        // both of the first two packet fields.
        AddressInstance address = AddressInstance.CreateSimple(
                "Example Road 3",
                40.308248,
                21.822752,
                "",
                "12345",
                "EXAMPLE CITY");

        String company = "Shop";

        HTTPNetworkController.getInstance().sendPacket(
                BambasWebRequestUserRegisterHere.Create(
                        company,
                        company,
                        "sales@shop.example",
                        "2100000000",
                        address));

        // True only means the packet was sent; the outcome arrives later as USER_REGISTERED_HERE
        // or ERROR_USER_REGISTERE_HERE.
        return true;
    }

    private void onRegisterHereError()
    {
        _isRegisteringHere.set(false);
    }

    private void onRegisteredHere()
    {
        _isRegisteringHere.set(false);
    }

    public void requestAuth(AuthMethod method, AuthToken eAuthToken, String email, String password, String token)
    {
        doAuth(method, eAuthToken, email, password, token);
    }

    /**
     * Behaves exactly like requestAuth; onRetry uses this entry point for its scheduled attempts.
     */
    public void requestReAuth(AuthMethod method, AuthToken eAuthToken, String email, String password, String token)
    {
        doAuth(method, eAuthToken, email, password, token);
    }

	private void doAuth(AuthMethod method, AuthToken eAuthToken, String email, String password, String token)
	{
		// A pending login makes this call a silent no-op, so the caller gets no sign that the
		// request was dropped.
		if (isLoggingIn())
		{
			return;
		}

        _isLoggingIn.set(true);

        System.out.println("doAuth");

        String deviceId = _loginInstance.getDeviceId();
        // Without a device id no packet is sent, and the flag is released so that a later call can
        // try again.
        if (deviceId == null)
        {
            _isLoggingIn.set(false);
            return;
        }

        // The parameters are stored before sending so that onRetry can rebuild the same request
        // after a failure.
        _loginInstance.setAuthToken(eAuthToken);
        _loginInstance.setAuthMethod(method);
        _loginInstance.setUsername(email);
        _loginInstance.setPassword(password);

		HTTPNetworkController.getInstance().sendPacket(AuthRequestLogin.Create(
                method,
                eAuthToken,
                email,
                password,
                deviceId,
                token));
	}
	
	public void requestRegister(AuthMethod method, AuthToken authToken, String name, String password, String email, String token)
	{
        // Registration sends the email, password, IMEI cached in CacheTable and token; the reply
        // comes back as a network broadcast.
        String imei = (String)CacheTable.getInstance().getData(Data.IMEI);
		HTTPNetworkController.getInstance().sendPacket(AuthRequestRegister.Create(method, authToken, email, password, imei, token));
	}

    public void requestActivate(String activationKey)
    {
        String imei = (String)CacheTable.getInstance().getData(Data.IMEI);
        HTTPNetworkController.getInstance().sendPacket(AuthRequestActivation.Create(imei, activationKey));
    }

    public void requestChangePass(String password)
    {
        // A password change uses the generic user-data update packet with the "UP_PASSWORD" key,
        // the same packet that uploads the notification token.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestUserDataUpdate.Create("UP_PASSWORD", password));
    }

    public void requestForgotPass(String email)
    {
        HTTPNetworkController.getInstance().sendPacket(AuthRequestForgot.Create(email));
    }

	// AUTOLOGIN
	public void handleLogin(AuthToken authToken)
	{
		handleLogin(authToken, null);
	}

	public void handleLogin(AuthToken authToken, AppActivity appActivity)
	{
        // GOOGLE never logs in automatically here and reports ONNOAUTHSTORED so an interactive
        // sign-in can start. APPLICATION logs in with the stored token when one exists and
        // otherwise reports the same event.
        switch (authToken)
        {
            case GOOGLE:
            {
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONNOAUTHSTORED, null);
                break;
            }
            case APPLICATION:
            {
                String token = _loginInstance.getToken();
                if(token!=null){
                    // A token login sends an empty email and password and puts the stored token in
                    // the token field.
                    requestAuth(AuthMethod.TOKEN, AuthToken.APPLICATION, "", "", token);
                }else{
                    BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONNOAUTHSTORED, null);
                }
                break;
            }
        }
	}

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try {
            // getResult throws ApiException when sign-in failed; the catch only logs the status
            // code, so no auth request is sent. On success the Google ID token is sent with
            // AuthMethod.TOKEN.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.w("SignIn", account.getId());
            Log.w("SignIn", account.getEmail());
            Log.w("SignIn", String.valueOf(account.getPhotoUrl()));
            requestAuth(AuthMethod.TOKEN, AuthToken.GOOGLE, account.getEmail(), "", account.getIdToken());
        } catch (ApiException e) {
            Log.w("SignIn", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    public void onPasswordChange(String oldPassword, String newPassword)
    {
    }

    private void onAuthReceive(OperationResult operationResult, Systemmessage sm)
    {
        // Cleared first so that a retry or a new login started from below is not rejected by
        // doAuth's guard.
        _isLoggingIn.set(false);
		switch (operationResult)
		{
		case FAILED:
        {
            // Two message ids end a failure early: SM_0x1048 returns silently and SM_0x1042 starts
            // a retry. In both cases ONAUTHRECEIVE is not broadcast, while other ids fall through
            // to it.
            if (sm.getSystemMessageId() != null)
            {
                switch (sm.getSystemMessageId())
                {
                    case SM_0x1048:
                    {
                        return;
                    }
                    case SM_0x1042:
                    {
                        onRetry();
                        return;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            break;
        }
		case SUCCEED:
        {
            _loginInstance.setLoggedIn(true);
            _loginInstance.getTries().set(0);

            String token = (String)sm.getObject(0);
            String userId = (String)sm.getObject(1);
            // Reply objects are read by position: 0 is the token, 1 the user id and 3 the
            // activation flag, a numeric string such as "1" that is parsed to the byte 1.
            byte activated = Byte.parseByte((String)sm.getObject(3));

            storeToken(token, userId);

            // An unactivated account stops here after its token is stored: ONNEEDACTIVATION is
            // broadcast instead of ONAUTHRECEIVE, and no user data is requested.
            if (activated == ActivatedStatus.NOT_ACTIVATED.getId())
            {
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONNEEDACTIVATION, new Object[] {operationResult, sm});
                return;
            }

            // Order on success: user data, personal data, the push token, ONAUTHEDICATED, and then
            // ONAUTHRECEIVE after the switch.
            HTTPNetworkController.getInstance().sendPacket(BambasWebRequestUserData.Create());

            requestPersonalData();
            // GOOGLE is passed whatever the login method was, because only that case fetches and
            // uploads the Firebase messaging token.
            requestUpdateToken(AuthToken.GOOGLE);

            BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONAUTHEDICATED, null);
            break;
        }
		}

        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONAUTHRECEIVE, new Object[] {operationResult, sm});
	}

    private void onRegisterReceive(OperationResult operationResult, Systemmessage systemMessage)
    {
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONREGISTERRECEIVE, new Object[] {operationResult, systemMessage});
    }

    private void onRegisterTokenReceive(OperationResult operationResult, Systemmessage systemMessage)
    {
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONREGISTERTOKENRECEIVE, new Object[] {operationResult, systemMessage});
    }

    private void onPasswordChangeReceive(OperationResult operationResult, Systemmessage systemMessage)
    {
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONCHANGEPASSWORDRECEIVE, new Object[] {operationResult, systemMessage});
    }

    public void onRoleInvalid()
    {
        // Latches, so only the first call broadcasts ONROLEINVALID until the flag on the login
        // instance is reset.
        if (_loginInstance.isRoleInvalid())
        {
            return;
        }

        _loginInstance.setRoleInvalid(true);
        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONROLEINVALID, null);
    }

    public void onLogoutRequest()
    {
        // Only sends the request; local state is wiped in onLogout when an ONLOGOUT network
        // broadcast arrives.
        HTTPNetworkController.getInstance().sendPacket(AuthRequestLogout.Create(_loginInstance.getToken()));
    }
    public void onLogout()
    {
        // Wipes the session and releases the register-here guard before telling the application.
        _loginInstance.clean();
        _isRegisteringHere.set(false);

        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONLOGOUTRECEIVE, null);
    }

    public void onRetry()
    {
        // The counter is incremented before the check, so with a maximum of 3 a retry is scheduled
        // after the first and second failures, and the third failure (count 3) stops. A successful
        // login resets the counter to 0.
        if (_loginInstance.getTries().incrementAndGet() < _loginInstance.getMaxTries())
        {
            // The values are captured now, so the scheduled task uses the session as it stood at
            // the failure even if it changes during the delay.
            final String token = _loginInstance.getToken();
            final String username = _loginInstance.getUsername();
            final String password = _loginInstance.getPassword();
            final AuthToken authToken = _loginInstance.getAuthToken();

            // No retry is scheduled when there is no token and the credentials are incomplete.
            if (Utils.isNullString(token) && (Utils.isNullString(username) || Utils.isNullString(password)))
            {
                return;
            }

            _reconnectTask = ThreadPoolManager.getInstance().scheduleGeneral(new Runnable()
            {
                @Override
                public void run()
                {
                    // The token takes priority; credentials are used only when no token is stored,
                    // and always with AuthToken.APPLICATION.
                    if (!Utils.isNullString(token))
                    {
                        requestReAuth(AuthMethod.TOKEN, authToken, "", "", token);
                    }
                    else if (!Utils.isNullString(username) && !Utils.isNullString(password))
                    {
                        requestReAuth(AuthMethod.CREDENTIALS, AuthToken.APPLICATION, username, password, "");
                    }
                }
            },
            _reconnectDelay * 1000);
        }
    }

    public void requestPersonalData()
    {
        // Sends two independent requests, one for contact and location data and one for invoice
        // data.
        HTTPNetworkController.getInstance().sendPacket(PeriWebRequestPersonalData.Create(PeriPDRequestType.CONTACT_LOCATION_DATA));
        HTTPNetworkController.getInstance().sendPacket(PeriWebRequestPersonalInvoiceData.Create());
    }

    private void requestUpdateToken(AuthToken authToken)
    {
        switch (authToken)
        {
            case GOOGLE:
            {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
                {
                    @Override
                    public void onComplete(Task<String> task)
                    {
                        // Failure to get the FCM token is only logged, and nothing is sent.
                        if (!task.isSuccessful())
                        {
                            Log.w("", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        // The token goes to the server in the user-data update packet under the
                        // "UP_NOTIFICATION_TOKEN" key.
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestUserDataUpdate.Create("UP_NOTIFICATION_TOKEN", token));
                    }
                });
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private void onActionFailed(Systemmessage systemMessage)
    {
        if (systemMessage == null)
        {
            return;
        }

        SystemmessageId id = systemMessage.getSystemMessageId();
        Log.w("onActionFailed: ", "" + id);

        if (id != null)
        {
            // Compares the enum's name as a string; only this id causes a local logout, and other
            // ids are only logged.
            if (Utils.isSameString(id.toString(), "SM_0x1045"))
            {
                onLogout();
            }
        }
    }

    protected void onConnected()
    {
        // Without a device id, connecting does not start an automatic login.
        if (_loginInstance.getDeviceId() == null)
        {
            return;
        }

        // Each connect while logged out tries a stored-token login, and onDisconnected clears the
        // flag so that a reconnect runs this again.
        if (!getInstance().getLoginInstance().isLoggedIn())
        {
            AuthManager.getInstance().handleLogin(AuthToken.APPLICATION);
        }
    }

    protected void onDisconnected()
    {
        _loginInstance.setLoggedIn(false);
    }

    public boolean isLoggingIn()
    {
        return _isLoggingIn.get();
    }

    private void storeToken(String token, String userId)
    {
        String sessionToken = _loginInstance.getToken();
        // The session token is overwritten only when it differs, while the user id is always
        // replaced; token must be non-null because equals is called on it.
        if (sessionToken == null || !token.equals(sessionToken))
        {
            _loginInstance.setToken(token);
        }

        _loginInstance.setUserId(userId);
    }

	public static AuthManager getInstance()
	{
		return SingletonHolder._instance;
	}

    public LoginInstance getLoginInstance()
	{
		return _loginInstance;
	}

    @Override
    public void clear()
    {
        // Cancelling with interrupt keeps a pending re-auth from firing after the state has been
        // wiped.
        if (_reconnectTask != null)
        {
            _reconnectTask.cancel(true);
            _reconnectTask = null;
        }

        _loginInstance.clean();
    }

    public void shutdown()
    {
        BroadcastTable.getInstance().unregisterListener(this);
    }

    protected void onNetworkException(HTTPServerPacket packet)
    {
        // Releases both in-flight guards so that a login or register-here can be tried again after
        // a transport error.
        _isLoggingIn.set(false);
        _isRegisteringHere.set(false);
    }

    // BROADCAST EVENTS

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data)
    {
        // Only NONE is claimed; returning false for every other application type tells
        // BroadcastTable this listener did not handle it.
        switch (type)
        {
            case NONE:
            {
                break;
            }
            default:
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data)
    {
        // Result events carry an Object[] of {OperationResult, Systemmessage}; for any other
        // payload extra stays null, and the result cases below would throw.
        Object[] extra = null;
        if (data instanceof Object[])
        {
            extra = (Object[])data;
        }

        switch (type)
        {
            case NONE:
            {
                break;
            }
            case ONDISCONNECT:
            {
                onDisconnected();
                break;
            }
            case ONCONNECT:
            {
                onConnected();
                break;
            }
            case ONLOGOUT:
            {
                onLogout();
                break;
            }
            case ONAUTHLOGIN:
            {
                onAuthReceive((OperationResult) extra[0], (Systemmessage) extra[1]);
                break;
            }
            case ONREGISTERRESULT:
            {
                onRegisterReceive((OperationResult) extra[0], (Systemmessage) extra[1]);
                break;
            }
            case ONREGISTERTOKENRESULT:
            {
                onRegisterTokenReceive((OperationResult) extra[0], (Systemmessage) extra[1]);
                break;
            }
            case ONCHANGEPASSWORDRESULT:
            {
                onPasswordChangeReceive((OperationResult) extra[0], (Systemmessage) extra[1]);
                break;
            }
            case USER_REGISTERED_HERE:
            {
                onRegisteredHere();
                break;
            }
            case ERROR_USER_REGISTERE_HERE:
            {
                onRegisterHereError();
                break;
            }
            case ONACTIONFAILED:
            {
                // ONACTIONFAILED carries the Systemmessage directly, not inside an array.
                onActionFailed((Systemmessage)data);
                break;
            }
            //Exceptions
            case CONNECTION_EXCEPTION_GENERAL:
            case CONNECTION_EXCEPTION_CONNECT:
            case CONNECTION_EXCEPTION_IO:
            case CONNECTION_EXCEPTION_PROTOCOL:
            case CONNECTION_EXCEPTION_SOCKET:
            case CONNECTION_EXCEPTION_UNKNOWHOST:
            case CONNECTION_EXCEPTION_TIMEOUT:
            case CONNECTION_EXCEPTION_NO_PROVIDER:
            {
                // Each connection exception type expects the failed HTTPServerPacket as data and
                // only resets the in-flight flags.
                onNetworkException((HTTPServerPacket)data);
                break;
            }
            default:
            {
                return false;
            }
        }

        // True marks the event as handled for BroadcastTable's retry decision.
        return true;
    }
}
