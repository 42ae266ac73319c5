/*
 * Runs the launch sequence: it resolves a device identifier, caches the app version code, and
 * repeats a version check until onVersionOk is called, then either starts an application login or
 * opens navigation. versionCheck is triggered on every resume, on each new connection, after a
 * successful auth result, and two seconds after a failed version request. Auth results and
 * application broadcasts choose the next screen (registration, intro, login or navigation), and
 * the splash finishes itself once one of those screens reports it has started. Connection
 * callbacks only change the status label, always inside post.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestVersion;
import com.dalderia.types.AuthToken;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.OperationResult;
import com.dalderia.types.PopupType;
import com.dalderia.types.Preferences;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACSplash extends AppActivity
{
	/**
	 * Returned by getControlID; it lists the status label used by the connection callbacks and the
	 * version label filled in onControlsFoundOverride.
	 */
	private int[] ControlID = {R.id.tvAppStatus,
		                       R.id.tvVersionName};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The device id is resolved before anything else, so CacheTable and the login instance
		// hold a value from the start. It is resolved again in onVersionOk and after permissions
		// are granted.
		onIMEIPermissionGranted();

		try
		{
			// Flag 0 requests no extra package details, since only versionCode is read. On
			// NameNotFoundException the exception is only printed and VERSIONCODE is never added
			// to the cache.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			CacheTable.getInstance().addData(Data.VERSIONCODE,packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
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
		// The version check runs on every resume, including when the user comes back from another
		// screen.
		versionCheck();
	}

	@Override
	public void onConnected()
	{
		// The label is changed inside post rather than directly. The null check skips the update
		// when the view cannot be found.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getTextView(R.id.tvAppStatus) != null)
				{
					getTextView(R.id.tvAppStatus).setText(R.string.label_connecting);
				}
			}
		});
		// A new connection retries the version check straight away.
		versionCheck();
	}

	@Override
	public void onConnecting()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getTextView(R.id.tvAppStatus) != null)
				{
					getTextView(R.id.tvAppStatus).setText(R.string.label_connecting);
				}
			}
		});
	}

	@Override
	public void onDisconnected()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getTextView(R.id.tvAppStatus) != null)
				{
					getTextView(R.id.tvAppStatus).setText(R.string.lNetworkResponse);
				}
			}
		});
	}

	@Override
	protected void onVersionOk()
	{
		// The device id is re-resolved so the login instance carries the current value before the
		// login decision.
		onIMEIPermissionGranted();
		onReadyToConnect();
	}



	@Override
	protected void onReadyToConnect()
	{
		System.out.println(this.getClass().getSimpleName() + ": onReadyToConnect");
		// When not logged in, this starts an application-token login whose outcome arrives in
		// onAuthReceive. When already logged in, it goes straight to navigation without finishing
		// the splash.
		if (!AuthManager.getInstance().getLoginInstance().isLoggedIn())
		{
			AuthManager.getInstance().handleLogin(AuthToken.APPLICATION);
		}
		else
		{
			startActivity(this, ACNavigation.class,false);
		}
	}

	@Override
	protected void onAuthReceive(OperationResult result, Systemmessage sm)
	{
		System.out.println("onAuthReceive ACSPLASH");
		final Class activityClass;
		// SUCCEED reruns the version check instead of choosing a screen here.
		switch (result)
		{
			case SUCCEED:
				versionCheck();
				return; // prevent to search activity
			case FAILED:
				// Only system message SM_0x1023 leads to ACLogin. Any other failure, a null
				// message id, or any other result leaves the splash where it is.
				if (sm.getSystemMessageId() != null)
				{
					switch (sm.getSystemMessageId())
					{
						case SM_0x1023:
							activityClass = ACLogin.class;
							break;
						default:
							activityClass = null;
							break;
					}
				}
				else
				{
					activityClass = null;
				}
				break;
			default:
				activityClass = null;
		}

		if (activityClass == null)
		{
			return;
		}

		post(new Runnable()
		{
			@Override
			public void run()
			{
				// The system message goes along as extra "sm", so the login screen receives it.
				Intent i = new Intent(ACSplash.this, activityClass);
				i.putExtra("sm", sm);
				startActivity(i);
				finishMe();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		// An empty result array is ignored. A single denial among the results shuts the app down
		// and finishes. Only when every permission is granted does the flow re-resolve the id and
		// move toward login.
		if (grantResults.length <= 0)
		{
			return;
		}
		for (int grantResult : grantResults)
		{
			if (grantResult == PackageManager.PERMISSION_DENIED)
			{
				ShutdownManager.getInstance().shutdown();
				finish();
				return;
			}
		}

		onIMEIPermissionGranted();

		onReadyToConnect();
	}




	private void onNeedActivation()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// This opens registration and removes the splash from the stack.
				Intent intent = new Intent(ACSplash.this, ACRegisterToken.class);
				startActivity(intent);
				finish(ACSplash.this);
			}
		});
	}

	private void onAuthStored()
	{

	}

	private void onNoAuthStored()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{

				// Login is shown only when INTRO_VIEWED is stored and true. A missing preference
				// or a false value sends the user to the intro first.
				if (StorageManager.getInstance().hasPreference(Preferences.APPDATA, Data.INTRO_VIEWED, Boolean.class)
					&& (Boolean) StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.INTRO_VIEWED, Boolean.class))
				{
					startActivity(ACSplash.this, ACLogin.class,false);
				}
				else
				{
					startActivity(ACSplash.this, ACIntro.class,false);
				}
				finishMe();
			}
		});
	}

	@Override
	protected void onNetworkException(HTTPServerPacket packet)
	{
		super.onNetworkException(packet);
		// Only a failed version request is retried. It is rescheduled on the thread pool after
		// 2000 ms, so the retries repeat every two seconds for as long as that request keeps
		// failing.
		if (packet instanceof BambasWebRequestVersion)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					ThreadPoolManager.getInstance().scheduleGeneral(ACSplash.this::versionCheck, 2000);
				}
			});
		}
	}


	@SuppressWarnings("all")
	private void onIMEIPermissionGranted()
	{
		// The id is chosen in order: the telephony device id first, with a SecurityException
		// leaving it null. Next comes the wifi MAC address. ANDROID_ID is used when the MAC is
		// null or equals the literal compared below.
		TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(getApplicationContext().TELEPHONY_SERVICE);
		String telephonyDeviceId = null;

		try
		{
			telephonyDeviceId = telephonyManager.getDeviceId();
		}
		catch (SecurityException ex)
		{

		}
		String wifiNetworkAddress = null;
		if (telephonyDeviceId == null)
		{
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
			wifiNetworkAddress = manager.getConnectionInfo().getMacAddress();
		}

		String uniqueDeviceID;
		if (telephonyDeviceId == null && (wifiNetworkAddress == null || wifiNetworkAddress.equalsIgnoreCase("02:00:00:00:00:00")))
		{
			uniqueDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		else
		{
			uniqueDeviceID = telephonyDeviceId != null ? telephonyDeviceId : wifiNetworkAddress;
		}

		// The chosen id, which may be null, is stored in both the cache and the login instance.
		CacheTable.getInstance().addData(Data.IMEI, uniqueDeviceID);

		AuthManager.getInstance().getLoginInstance().setDeviceId(uniqueDeviceID);

		// No device id could be determined: ask the user to exit
		if (uniqueDeviceID == null)
		{
			// The user's answer comes back through onActivityResult with request code PROCEED.
			onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmexit), RequestCodes.PROCEED, ResponseCodes.CONFIRM_EXIT);
		}
	}

	@Override
	protected void onControlsFoundOverride()
	{
		getTextView(R.id.tvVersionName).setText("Έκδοση: " + CacheTable.getInstance().getData(Data.VERSIONNAME));
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.activity_splash;
	}

	@Override
	protected int[] getControlID()
	{
		return ControlID;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// PROCEED results are handled here and never reach super. Only CONFIRM_EXIT (the answer
		// to the no-device-id exit prompt) acts, by shutting down, and other responses are ignored.
		if(requestCode == RequestCodes.PROCEED.getId())
		{
			if(resultCode == ResponseCodes.CONFIRM_EXIT.getId())
			{
				ShutdownManager.getInstance().shutdown();
			}
		}
		else
			super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object data)
	{
		// Handled types and NONE or ONLOOPERSTARTED all break and then still call super, so the
		// base class sees every application broadcast.
		switch (type)
		{
			case NONE:

				break;
			case ONNEEDACTIVATION:
				onNeedActivation();
				break;
			case ONNOAUTHSTORED:
				onNoAuthStored();
				break;
			case ONAUTHSTORED:
				onAuthStored();
				break;
			case ONLOOPERSTARTED:
				break;
			case ONACTIVITYSTARTED:
				Class cls = (Class) data;

				// The splash closes itself when any screen it can launch reports that it started.
				// Starts of other classes leave it open.
				if (cls == ACNavigation.class
					|| cls == ACIntro.class
					|| cls == ACNavigation.class
					|| cls == ACLogin.class
					|| cls == ACRegisterToken.class)
				{
					finish(this);
				}
				break;
			default:
				return super.onBroadcastApplicationOverride(type, data);
		}
		return super.onBroadcastApplicationOverride(type, data);
	}

	@Override
	protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object data)
	{
		// Only NONE is listed, and every network broadcast reaches the super handler either way.
		switch (type)
		{
			case NONE:

				break;
			default:
				return super.onBroadcastNetworkOverride(type, data);
		}
		return super.onBroadcastNetworkOverride(type,data);
	}
}
