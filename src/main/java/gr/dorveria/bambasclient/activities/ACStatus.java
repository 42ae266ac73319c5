/*
 * Shows a device status screen whose two text values are filled from either an application
 * DEVICEDATA_DATA broadcast or a network DEVICE_STATUS broadcast. Each broadcast carries a header
 * and a body string. Updates are posted, dismiss the progress dialog, then write the barcode and
 * temperature views. One button opens the wifi list screen. PROCEED results either open location
 * settings or close the screen and request logout.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACStatus extends AppActivity
{
    /**
     * Only the two buttons are listed here. The text views written by updateStatus are looked up
     * with findViewById instead.
     */
    private int[] ControlID = {R.id.bRefresh,
							   R.id.bArduWifiSearch};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The toast appears on every onStart, including returns from the wifi list screen.
        Toast.makeText(getApplicationContext(),"Successfully paired", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        System.out.println("onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        System.out.println("onDestroy");
    }


    @Override
    public void onBackPressed()
    {
	    super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super runs first, then PROCEED results are checked. GPSWARN opens the system location
        // settings. CONFIRM_LOGOUT_REQUEST closes this screen with the default back behaviour
        // before AuthManager is asked to log out.
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode == RequestCodes.PROCEED.getId())
        {
            if(resultCode == ResponseCodes.GPSWARN.getId())
            {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            else if(resultCode == ResponseCodes.CONFIRM_LOGOUT_REQUEST.getId())
            {
                super.onBackPressed();
                AuthManager.getInstance().onLogoutRequest();
            }
        }
    }

    @Override
    protected void onControlsFoundOverride()
    {
	    // The refresh button has a listener attached, but its onClick does nothing.
	    getButton(R.id.bRefresh).setOnClickListener(new View.OnClickListener()
	    {

		    @Override
		    public void onClick(View v)
		    {


		    }
	    });

        //BUTTON for getting the pairing activity started
        getButton(R.id.bArduWifiSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(ACStatus.this,ACArduinoWifiList.class);
            }
        });
    }

    /**
     * Work is done inside post, so a broadcast from any thread ends with view changes on the
     * thread post targets. The header goes into tvBarcodeValue and the body into tvTempValue.
     */
    private void updateStatus(final String header,final String body)
    {

        post(new Runnable()
        {
            @Override
            public void run()
            {
	            hideProgressDialog();

                TextView tvBarcode = (TextView)(findViewById(R.id.tvBarcodeValue));
                TextView tvTemp = (TextView)(findViewById(R.id.tvTempValue));

                tvBarcode.setText(header);
                tvTemp.setText(body);
            }
        });
    }

    @Override
    protected int getLayoutID()
    {
        return R.layout.activity_status;
    }

    @Override
    protected int[] getControlID()
    {
        return ControlID;
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object data)
    {
        Object[] broadcastData = null;
        // Both data cases read an Object[] with the header at index 0 and the body at index 1. For
        // example, {"A","B"} sets the barcode view to "A" and the temperature view to "B".
        if(data instanceof Object[])
        {
            broadcastData = (Object[])data;
        }

        switch(type)
        {
            case NONE:
                break;
            case DEVICEDATA_DATA:
            {
	            String header = (String)broadcastData[0];
				String body = (String)broadcastData[1];
                updateStatus(header,body);
            }
            break;
            default:
                return super.onBroadcastApplicationOverride(type,data);
        }
        // Handled types also reach super, so the base class sees every application broadcast.
        return super.onBroadcastApplicationOverride(type,data);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object data)
    {
        Object[] broadcastData = null;
        if(data instanceof Object[])
        {
            broadcastData = (Object[])data;
        }

        switch(type)
        {
            case NONE:
                break;
            // DEVICE_STATUS network broadcasts update the same two views, in the same way as
            // DEVICEDATA_DATA.
            case DEVICE_STATUS:
            {
                String header = (String)broadcastData[0];
				String body = (String)broadcastData[1];
                updateStatus(header,body);
            }
            break;
            default:
                return super.onBroadcastNetworkOverride(type,data);
        }
        return super.onBroadcastNetworkOverride(type,data);
    }
}
