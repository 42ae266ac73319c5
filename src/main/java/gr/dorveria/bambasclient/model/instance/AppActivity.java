/*
 * Base class for the app's screens that routes application and network broadcasts to overridable
 * hooks and supplies shared screen helpers. Broadcasts arrive in onBroadcastApplicationOverride
 * and onBroadcastNetworkOverride, which call the matching hook and return true, or false for types
 * they don't handle. Progress screens, popups and most dialogs are opened from Runnables handed to
 * post, and the progress helpers share the static progressHides counter across every subclass.
 * Subclasses must implement onControlsFoundOverride, which runs before the back button's
 * broadcasting listener is installed.
 */
package gr.dorveria.bambasclient.model.instance;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestConfig;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestVersion;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.OperationResult;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.types.SystemmessageId;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACLogin;
import gr.dorveria.bambasclient.activities.ACPopup;
import gr.dorveria.bambasclient.activities.ACProgress;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AppActivity extends ExtendedActivity {
    /**
     * Intent of the progress screen last started. While it is non-null, showProgressDialog
     * broadcasts a text update instead of starting another screen, and hideProgressDialog sets it
     * back to null.
     */
    private Intent dialogProgress = null;

    /**
     * Hides sent so far. A progress screen carries the count from when it was asked for, so one
     * whose hide came before it could listen (a quick reply) still closes when it starts.
     */
    protected static int progressHides = 0;

    @Override
    protected int[] getControlID() {
        return null;
    }

    /**
     * Applies the cached Comfortaa typeface to each text control. EditText and Button are TextView
     * subclasses, so the first check already reaches them.
     */
    @Override
    protected void onControlFound(View control) {
        Typeface typeface = (Typeface) CacheTable.getInstance().getData(Data.TYPEFACE_COMFORTAA);
        if (control instanceof TextView) {
            ((TextView) control).setTypeface(typeface);
        }
        if (control instanceof EditText) {
            ((EditText) control).setTypeface(typeface);
        }
        if (control instanceof Button) {
            ((Button) control).setTypeface(typeface);
        }
        // The back button on its own calls onBackPressed here. onControlsFound later sets a new
        // listener on bBack, and a view keeps only one click listener.
        if (control.getId() == R.id.bBack) {
            control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Runs the subclass setup first, then gives bBack a listener that broadcasts a soft back press
     * instead of going back directly. Layouts without bBack keep no such listener.
     */
    @Override
    protected void onControlsFound() {
        onControlsFoundOverride();
        View back = findViewById(R.id.bBack);
        if(back == null){
            return;
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends this screen's class with the broadcast so receivers can tell which screen
                // asked; it does not call onBackPressed itself.
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONSOFTBACKPRESSED, AppActivity.this.getClass());
            }
        });
    }

    protected abstract void onControlsFoundOverride();

    public void onMarkerClick(String tag) {
    }

    public void onAdapterGetView(int position, View view) {
    }

    /**
     * Hides the Wi-Fi status icon only when the layout has one and it is VISIBLE. onDisconnected
     * shows it again only from GONE, so both leave an INVISIBLE icon as it is.
     */
    public void onConnected() {
        if (findViewById(R.id.ivWifiStatus) != null && findViewById(R.id.ivWifiStatus).getVisibility() == View.VISIBLE)
            setViewVisibility(findViewById(R.id.ivWifiStatus), View.GONE);
    }

    public void onDisconnected() {
        if (findViewById(R.id.ivWifiStatus) != null && findViewById(R.id.ivWifiStatus).getVisibility() == View.GONE)
            setViewVisibility(findViewById(R.id.ivWifiStatus), View.VISIBLE);

    }

    public void onConnecting() {

    }

    protected void onReadyToConnect() {

    }

    protected void onNetworkException(HTTPServerPacket packet) {

    }

    /**
     * After authentication, queues a request for the config packet.
     */
    protected void onAuthedicated() {
        post(new Runnable() {
            @Override
            public void run() {
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestConfig.Create());
            }
        });
    }

    /**
     * The default reactions to registration and role results only close the progress screen, such
     * as the one opened by the USER_NOT_REGISTERED_HERE case below.
     */
    protected void onRegisteredHere() {
        hideProgressDialog();
    }

    protected void onRegisterHereError() {
        hideProgressDialog();
    }

    protected void onRoleInvalid() {
        hideProgressDialog();
    }

    /**
     * Only a FAILED result carrying message SM_0x1023 acts: it opens the login screen and finishes
     * this one. For FAILED, systemmessage must not be null, since its ID is read before any check.
     */
    protected void onAuthReceive(OperationResult result, Systemmessage systemmessage) {
        System.out.println("onAuthReceive " + this.getClass().getSimpleName());
        switch (result) {
            case FAILED:
                if (systemmessage.getSystemMessageId() != null) {
                    switch (systemmessage.getSystemMessageId()) {
                        case SM_0x1023:
                            startActivity(this, ACLogin.class, false);
                            finish(this);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * From API 26 (O) this uses a one-shot VibrationEffect at default amplitude, and before that
     * the older millisecond overload. ms is the length of the vibration in milliseconds.
     */
    protected void vibrate(int ms) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ms);
        }

    }

    /**
     * Runs the default back handling, then kills this app's own process, which ends every activity
     * with it.
     */
    public void onShutdown() {
        super.onBackPressed();
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    /**
     * True only if no permission is denied. With no arguments it returns true.
     */
    public boolean havePermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for permissions not yet granted, all in one request under requestCode. If all are
     * granted, nothing is requested.
     */
    public void checkPermissions(int requestCode, String... permissions) {
        List<String> nopermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!havePermissions(permission)) {
                nopermissions.add(permission);
            }
        }
        if (!nopermissions.isEmpty())
            ActivityCompat.requestPermissions(
                    this,
                    nopermissions.toArray(new String[nopermissions.size()]),
                    requestCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onLogoutReceive() {
        System.out.println("onLogoutReceive()");
        // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, so the
        // user can't go back into the screens left behind.
        Intent intent = new Intent(getApplicationContext(), ACLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected boolean isGPSEnabled(){
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            return true;
        }
        return false;
    }

    protected void gpsWarn(){
        // The popup's answer comes back as an activity result under RequestCodes.PROCEED, and
        // GPSWARN is passed to it as its result value.
        onPopupSend(PopupType.YESNO, getMessage(R.string.lGPSMustBeEnabled), RequestCodes.PROCEED, ResponseCodes.GPSWARN);
    }

    protected void wifiwarn(){
        // OK opens the system Wi-Fi settings. The dialog stays cancelable, so dismissing it opens
        // nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getMessage(R.string.lWIFIMustBeEnabled))
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }});
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected String getMessage(int resourceId){
        return getResources().getString(resourceId).toString();
    }

    /**
     * Resolves a system message through the string resource ID it carries.
     */
    protected String getMessage(SystemmessageId systemmessageId){
        return getMessage(systemmessageId.getId());
    }

    protected void showOkMessage(int msgId) {
        onPopupSend(PopupType.OK, getMessage(msgId), RequestCodes.OK);
    }

    protected void showOkMessage(String msg) {
        onPopupSend(PopupType.OK, msg, RequestCodes.OK);
    }

    /**
     * msgId must be a String or an Integer resource ID, because any other type fails the casts.
     * The hide count is read now, before posting. For example, with 3 hides so far the screen is
     * started with 3, even if a hide posted earlier runs first.
     */
    protected void showProgressDialog(final Object msgId) {
        final int hides = progressHides;
        post(new Runnable() {
            @Override
            public void run() {
                if (dialogProgress != null) {
                    // A progress screen is already tracked, so only its text is changed by
                    // broadcast.
                    BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONPROGRESSUPDATE, msgId instanceof String ? (String) msgId : (Integer) msgId);
                } else {
                    dialogProgress = new Intent(AppActivity.this, ACProgress.class);
                    // Text goes under DIALOGMSGSTR and a resource ID under DIALOGMSG, so the
                    // progress screen can tell which one it got.
                    dialogProgress.putExtra((msgId instanceof String ? Data.DIALOGMSGSTR : Data.DIALOGMSG).getValue(), msgId instanceof String ? (Serializable) (String) msgId : (Serializable) (Integer) msgId);
                    dialogProgress.putExtra("progresshides", hides);
                    startActivity(dialogProgress);
                }
            }
        });
    }

    /**
     * Counts the hide, broadcasts it to any open progress screen and drops the tracked Intent, so
     * the next showProgressDialog starts a new screen instead of updating.
     */
    protected void hideProgressDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                progressHides++;
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONHIDEPROGRESS, null);
                dialogProgress = null;
            }
        });
    }

    protected void onShowProgressBar(final boolean visible, final int progressbarRID) {
        post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the bar's space in the layout when it is
                // hidden.
                getProgressBar(progressbarRID).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Without a response code, the popup is given ResponseCodes.OK.
     */
    protected void onPopupSend(PopupType popupType, String message, RequestCodes requestCode) {
        onPopupSend(popupType, message, requestCode, ResponseCodes.OK);
    }

    protected void onPopupSend(PopupType popupType, String message, RequestCodes requestCode, ResponseCodes okCancel) {
        onPopupSend(this, popupType, message, requestCode, okCancel);
    }

    /**
     * The popup is started for a result from this activity, under requestCode's ID, so the answer
     * arrives in this activity's onActivityResult. The given activity serves only as the Intent's
     * context.
     */
    protected void onPopupSend(final AppActivity activity, final PopupType popupType, final String message, final RequestCodes requestCode, final ResponseCodes okCancel) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ACPopup.class);
                intent.putExtra("popuptype", popupType.getId());
                intent.putExtra("popupmessage", message);
                intent.putExtra("popupresult", okCancel.getId());
                startActivityForResult(intent, requestCode.getId());
            }
        });
    }

    /**
     * Sends the cached version code to the server. Its verdict comes back as one of the
     * ONVERSIONRESULT broadcasts handled below.
     */
    protected void versionCheck() {
        int version = CacheTable.getInstance().getInt(Data.VERSIONCODE);
        System.out.println("version: " + version);
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestVersion.Create(version));
    }

    protected void onVersionOk() {

    }

    @Override
    protected Object onBroadcastApplicationOverride(final BroadcastTypeApplication applicationType, Object data) {
        // For ONAUTHRECEIVE, data must be an Object[] holding the OperationResult and then the
        // Systemmessage. The other cases ignore data.
        Object[] objs = data instanceof Object[] ? (Object[]) data : null;
        switch (applicationType) {
            case ONLOGOUTRECEIVE:
                onLogoutReceive();
                break;
            case ONAUTHRECEIVE:
                onAuthReceive((OperationResult) objs[0], (Systemmessage) objs[1]);
                break;
            case ONAUTHEDICATED:
                onAuthedicated();
                break;
            case ONROLEINVALID:
                onRoleInvalid();
                break;
            case ONSHUTDOWN:
                onShutdown();
                break;
            // Both results show the same dialog. It can't be cancelled, so the user must press a
            // button, and both buttons end in shutdown.
            case ONVERSIONRESULTNEEDUPDATE:
            case ONVERSIONRESULTNOTSUPPORT:
                post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
                        builder.setMessage(getMessage(R.string.lApplicationNeedsUpdate))
                                .setPositiveButton("Open Play Store",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                                // The market: URI opens the Play Store app. If no
                                                // activity handles it, the listing's web page is
                                                // opened instead.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                ShutdownManager.getInstance().shutdown();
                                            }
                                        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ShutdownManager.getInstance().shutdown();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setCancelable(false);
                        alert.show();
                    }
                });
                break;
            case ONVERSIONRESULTOK:
                onVersionOk();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected Object onBroadcastNetworkOverride(final BroadcastTypeNetwork networkType, Object data) {
        switch (networkType) {
            // Each connection exception type passes its data, as the failed packet, to
            // onNetworkException.
            case CONNECTION_EXCEPTION_NO_PROVIDER:
            case CONNECTION_EXCEPTION_UNKNOWHOST:
            case CONNECTION_EXCEPTION_IO:
            case CONNECTION_EXCEPTION_CONNECT:
            case CONNECTION_EXCEPTION_PROTOCOL:
            case CONNECTION_EXCEPTION_GENERAL:
            case CONNECTION_EXCEPTION_SOCKET:
            case CONNECTION_EXCEPTION_TIMEOUT:
                onNetworkException((HTTPServerPacket) data);
                break;
            case USER_REGISTERED_HERE:
                onRegisteredHere();
                break;
            case ERROR_USER_REGISTERE_HERE:
                onRegisterHereError();
                break;
            case USER_NOT_REGISTERED_HERE:
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the activating progress only when requestRegisterHere returns
                        // true. Its outcome arrives as USER_REGISTERED_HERE or
                        // ERROR_USER_REGISTERE_HERE, and both hide the progress by default.
                        if (AuthManager.getInstance().requestRegisterHere()) {
                            showProgressDialog(R.string.label_activating);
                        }
                    }
                });
                break;
            case ONCONNECT:
                onConnected();
                break;
            case ONCONNECTING:
                onConnecting();
                break;
            case ONDISCONNECT:
                onDisconnected();
                break;
            default:
                return false;
        }
        return true;
    }

}
