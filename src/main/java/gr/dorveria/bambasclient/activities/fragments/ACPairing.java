/*
 * Pairing screen with three ways to pair: pick a Wi-Fi network, scan a barcode with the camera, or
 * type a barcode by hand. The camera and manual paths open the pairing tutorial until the store
 * holds a Boolean PAIRING_TUTORIAL_VIEWED entry. On Android 10 (Q) and later they also require the
 * GPS provider to be on; if it is off, gpsWarn sends a yes/no popup tagged PROCEED/GPSWARN, and
 * onActivityResult answers that pair by opening the location settings. The camera path also asks
 * for the camera permission, and onRequestPermissionsResult opens the scanner once every requested
 * permission is granted.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.PopupType;
import com.dalderia.types.Preferences;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACBarcodeAdd;
import gr.dorveria.bambasclient.activities.ACBarcodeScan;
import gr.dorveria.bambasclient.activities.ACPairingTutorial;
import gr.dorveria.bambasclient.activities.ACWifiList;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.datatables.StorageManager;

public class ACPairing extends ABFragment {
    private int[] ControlID = {
            R.id.bCamera,
            R.id.bWifi,
            R.id.bBarcode
    };

    public static ACPairing Create() {
        return new ACPairing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so coming back from the location settings with GPS still off
        // shows the warning again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isGPSEnabled())
                gpsWarn();
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
    }

    @Override
    public void onControlsFound() {
        // This screen hides the shared bottom bar.
        findViewById(R.id.rlBottomBar).setVisibility(View.GONE);
        getButton(R.id.bWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ACWifiList.class));
            }
        });
        getButton(R.id.bCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the tutorial flag exists, each tap opens the tutorial instead of the
                // scanner, so the GPS and permission checks below are never reached on a first
                // visit.
                if (!StorageManager.getInstance().hasPreference(Preferences.APPDATA, Data.PAIRING_TUTORIAL_VIEWED, Boolean.class)) {
                    startActivity(new Intent(getActivity(), ACPairingTutorial.class));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!isGPSEnabled()) {
                            gpsWarn();
                            // Returning here means the scanner is not opened while GPS is off; the
                            // user must tap again after turning it on.
                            return;
                        }
                    }
                    if (!havePermissions(Manifest.permission.CAMERA)) {
                        // The answer comes back through onRequestPermissionsResult with this same
                        // id, and that method opens the scanner, so a grant needs no second tap.
                        checkPermissions(ResponseCodes.PERMISSIONREQUESTCAMERA.getId(), false, Manifest.permission.CAMERA);
                    } else {
                        startActivity(new Intent(getActivity(), ACBarcodeScan.class));
                    }
                }
            }
        });
        getButton(R.id.bBarcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StorageManager.getInstance().hasPreference(Preferences.APPDATA, Data.PAIRING_TUTORIAL_VIEWED, Boolean.class)) {
                    startActivity(new Intent(getActivity(), ACPairingTutorial.class));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!isGPSEnabled()) {
                            gpsWarn();
                            return;
                        }
                    }
                    startActivity(new Intent(getActivity(), ACBarcodeAdd.class));
                }
            }
        });
    }

    /**
     * Only the GPS provider counts here; network-based location being on does not satisfy the
     * check. It needs an attached activity for getActivity().
     */
    protected boolean isGPSEnabled() {
        return ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected void gpsWarn() {
        // The user's answer comes back through onActivityResult: request PROCEED with response
        // GPSWARN opens the system location settings.
        onPopupSend(PopupType.YESNO, getMessage(R.string.lGPSMustBeEnabled), RequestCodes.PROCEED, ResponseCodes.GPSWARN);
    }

    protected void wifiwarn() {
        // This dialog is built directly rather than through onPopupSend. Its only button opens the
        // Wi-Fi settings, and closing it any other way does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getMessage(R.string.lWIFIMustBeEnabled))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        builder.create().show();
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication eType, Object pData) {
        // NONE falls through to default, so every application broadcast is handed to the base
        // class.
        switch (eType) {
            case NONE:
            default:
                return super.onBroadcastApplication(eType, pData);
        }
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork eType, Object pData) {
        switch (eType) {
            case NONE:
            default:
                return super.onBroadcastNetwork(eType, pData);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Android delivers empty result arrays when the permission request is interrupted, and
        // that case is ignored.
        if (grantResults.length <= 0)
            return;
        if (requestCode == ResponseCodes.PERMISSIONREQUESTCAMERA.getId()) {
            // A single denial aborts: results {GRANTED} open the scanner, while {GRANTED, DENIED}
            // or {DENIED} do nothing.
            for (int grantResult : grantResults)
                if (grantResult == PackageManager.PERMISSION_DENIED)
                    return;
            post(new Runnable() {
                @Override
                public void run() {
                    getActivity().startActivity(new Intent(getActivity(), ACBarcodeScan.class));
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Under PROCEED, CONFIRM_EXIT shuts the app down through ShutdownManager and GPSWARN opens
        // the location source settings. Any other response is ignored.
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (responseCode == ResponseCodes.CONFIRM_EXIT.getId()) {
                ShutdownManager.getInstance().shutdown();
            } else if (responseCode == ResponseCodes.GPSWARN.getId()) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else if (responseCode == ResponseCodes.GPSWARN.getId()) {

        }
    }

    @Override
    protected int getLayoutID() {
        // Layout resource that the base class inflates for this screen.
        return R.layout.activity_pairing;
    }
}
