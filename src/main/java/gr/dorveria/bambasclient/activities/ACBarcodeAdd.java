/*
 * Lets the user type a device barcode, looks the device up on the server, assigns it to the
 * current user, and then hands its Wi-Fi details to ACWifiList. Tapping bAdd checks location and
 * Wi-Fi permissions, and requestProduct sends a SEL_ALL_BY_BARCODE request. The BARCODE_DATA
 * broadcast stores the device in _product and sends UP_USERID_BY_ID. DEVICE_UPDATED then shows a
 * yes/no popup, and onActivityResult acts on the answer under CONFIRM_DEVICE_CONFIGURE. Later
 * steps read _product, so they depend on the barcode lookup having answered first.
 */
package gr.dorveria.bambasclient.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDevices;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("ALL")
public class ACBarcodeAdd extends AppActivity
{

    /**
     * View ids handed to the base activity through getControlID, so it can find these controls for
     * this layout.
     */
    private int[] ControlID = new int[]{
            R.id.bBack,
            R.id.bBack2,
            R.id.edBarcode,
            R.id.bAdd,
            R.id.edBarcode,

    };
    /**
     * Set only by onDeviceResponse. It stays null until BARCODE_DATA arrives, and the update
     * request and onActivityResult both read it.
     */
    private ProductInstance _product;
    /**
     * Cleared when the user acknowledges the device-not-found dialog.
     */
    private AtomicBoolean _requestingProduct = new AtomicBoolean(false);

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
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("resultCode: " + resultCode + " requestCode: " + requestCode);
        // Only the configure confirmation is handled here. On OK, the device's ssid, bssid (sent
        // as "mac"), secret (sent as "password"), barcode and id go to ACWifiList. Any other
        // result code simply closes this screen, so the activity finishes in both branches.
        if (requestCode == RequestCodes.CONFIRM_DEVICE_CONFIGURE.getId())
        {
            if (resultCode == ResponseCodes.OK.getId())
            {
                Intent i = new Intent(this, ACWifiList.class);
                i.putExtra("ssid", _product.getSsid());
                i.putExtra("mac", _product.getBssid());
                i.putExtra("password", _product.getSecret());
                i.putExtra("barcode", _product.getBarcode());
                i.putExtra("deviceid", _product.getId());
                startActivity(i);
                finishMe();
            }
            else
            {
                finishMe();
            }
        }
    }

    @Override
    protected void onControlsFoundOverride()
    {
        getButton(R.id.bAdd).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All three permissions must already be held. If any is missing, the request is
                // made instead, and the lookup resumes from onRequestPermissionsResult once every
                // permission is granted.
                if (!havePermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE))
                {
                    checkPermissions(ResponseCodes.PERMISSIONREQUEST.getId(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
                }
                else
                {
                    requestProduct();
                }
            }
        });

        getButton(R.id.bBack2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });


    }

    /**
     * Runs after the server confirms the device was assigned to the user. The popup's request code
     * routes the answer to onActivityResult.
     */
    private void onDeviceUpdated()
    {
        onPopupSend(PopupType.YESNO, getMessage(R.string.lDeviceConfigure), RequestCodes.CONFIRM_DEVICE_CONFIGURE, ResponseCodes.OK);
    }

    private void requestProduct()
    {

        String barcode = getEditText(R.id.edBarcode).getText().toString();
        // An empty barcode shows a message and stops here, so no network request is sent.
        if (Utils.isAtLeastOneNullString(barcode))
        {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        // The toast is posted rather than shown directly, because this method can also be reached
        // from a posted runnable after the permission result.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(ACBarcodeAdd.this, getMessage(R.string.lDeviceSearch), Toast.LENGTH_SHORT).show();
            }
        });

        // request the product by its barcode
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDevices.Create("SEL_ALL_BY_BARCODE", barcode));

    }

    /**
     * Stores the found device first, because the posted runnable reads _product rather than the
     * parameter when it builds the UP_USERID_BY_ID request from the device id.
     */
    private void onDeviceResponse(ProductInstance product)
    {
        _product = product;

        post(new Runnable()
        {
            @Override
            public void run()
            {
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_USERID_BY_ID", _product.getId()));
                Toast.makeText(ACBarcodeAdd.this, R.string.lDeviceAddingToUser, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Vibrates for 500 ms and shows a dialog that cannot be cancelled. Only its OK button clears
     * _requestingProduct.
     */
    private void onDeviceResponseFail()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                vibrate(500);

                AlertDialog.Builder builder = new AlertDialog.Builder(ACBarcodeAdd.this);
                builder.setMessage(R.string.lDeviceNotFound).
                        setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        _requestingProduct.set(false);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();

            }
        });

    }

    /**
     * Shows the server's system message id inside a fixed error text.
     */
    private void onSystemError(Systemmessage system)
    {
        showOkMessage("Σφάλμα συστήματος με κωδικό (" + system.getSystemMessageId() + ")");
    }


    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object params)
    {
        // Handled cases still fall through to the base class after the switch, so it sees every
        // broadcast whether or not it is handled here.
        switch (type)
        {
            case NONE:
                break;
            case BARCODE_DATA:
                onDeviceResponse((ProductInstance) params);
                break;
            case DEVICE_NOT_FOUND:
                onDeviceResponseFail();
                break;
            case ON_SYSTEM_ERROR:
                onSystemError((Systemmessage) params);
                break;
            case DEVICE_UPDATED:
                // The progress dialog is closed before the configure question is asked.
                hideProgressDialog();
                onDeviceUpdated();
                break;
            default:
                return super.onBroadcastApplicationOverride(type, params);
        }
        return super.onBroadcastApplicationOverride(type, params);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object params)
    {
        switch (type)
        {
            case NONE:

                break;
            default:
                return super.onBroadcastNetworkOverride(type, params);
        }
        return super.onBroadcastNetworkOverride(type, params);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        // An empty result array, such as from an interrupted request, is ignored.
        if (grantResults.length <= 0)
        {
            return;
        }

        if (requestCode == ResponseCodes.PERMISSIONREQUEST.getId())
        {

            // A single denial aborts the lookup. For example, results [GRANTED, DENIED, GRANTED]
            // return at the second entry and never call requestProduct.
            for (int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED)
                {
                    return;
                }
            }

            // Posted so the lookup runs after this callback returns.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestProduct();
                }
            });
        }
    }

    @Override
    protected int[] getControlID()
    {
        return ControlID;
    }

    @Override
    protected int getLayoutID()
    {
        return R.layout.activity_barcode_add;
    }
}
