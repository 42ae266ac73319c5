/*
 * Shows a fixed list of temperature values and lets the user send a new alarm range for one device
 * to the server. The device id and related values come from intent extras read in onCreate, and
 * onResume rebuilds the list each time the screen returns to the front. Pressing the update button
 * runs requestUpdateAlarm, which checks the upper limit typed by the user against a fixed lower
 * limit of -127. If every check passes, it disables the button and sends an UP_ALARMS_BY_ID
 * request through the HTTP controller.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterProductTempratures;
import gr.dorveria.bambasclient.model.instance.AppActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity class.
 */
public class ACProductTemprature extends AppActivity
{
    private int[] ControlID =
            {
                    R.id.recyclerViewTempratures, // Declared as _recyclerViewTempratures
                    R.id.bUpdateTemp, // Declared as _bUpdateTemp
            };


    private RecyclerView _recyclerViewTempratures;


    private Button _bUpdateTemp;


    /**
     * Values from the launching intent; with no extras at all the strings stay null and the ints
     * 0, while a missing key alone gives an empty string or 0.
     */
    private String _deviceId;
    private String _deviceName;
    private int _alarmMin;
    private int _alarmMax;


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            _deviceId = extras.getString("deviceid", "");

            _deviceName = extras.getString("devicename", "");

            _alarmMin = extras.getInt("alarmMin", 0);

            _alarmMax = extras.getInt("alarmMax", 0);
        }
    }


    protected void onStart()
    {
        super.onStart();
    }


    protected void onPause()
    {
        super.onPause();

        System.out.println("onPause");
    }


    protected void onResume()
    {
        super.onResume();

        // Filling here rather than in onCreate means the list is rebuilt on every resume, with the
        // previous adapter cleared first by onTempratureAdd.
        fillTempratures();
    }


    protected void onControlsFoundOverride()
    {
        _bUpdateTemp = getButton(R.id.bUpdateTemp);
        _bUpdateTemp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestUpdateAlarm();
            }
        });


        _recyclerViewTempratures = (RecyclerView) findViewById(R.id.recyclerViewTempratures);
        // Vertical, non-reversed list; the adapter itself is attached later in onTempratureAdd.
        _recyclerViewTempratures.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }


    private void fillTempratures()
    {
        // Sixteen entries held as strings, from -5 up to 10 in steps of one.
        List<String> list = new ArrayList<>();

        list.add("-5");
        list.add("-4");
        list.add("-3");
        list.add("-2");
        list.add("-1");
        list.add("0");
        list.add("1");
        list.add("2");
        list.add("3");
        list.add("4");
        list.add("5");
        list.add("6");
        list.add("7");
        list.add("8");
        list.add("9");
        list.add("10");

        onTempratureAdd(list);
    }


    private void onTempratureAdd(final List<String> Tempratures)
    {
        // The swap is posted rather than done inline; any existing AdapterProductTempratures is
        // cleared and detached before the new one is attached.
        this.post(new Runnable()
        {
            public void run()
            {
                if (_recyclerViewTempratures.getAdapter() instanceof AdapterProductTempratures)
                {
                    ((AdapterProductTempratures) _recyclerViewTempratures.getAdapter()).clear();

                    _recyclerViewTempratures.setAdapter(null);
                }

                AdapterProductTempratures adapter = new AdapterProductTempratures(Tempratures);

                _recyclerViewTempratures.setAdapter(adapter);
            }
        });
    }


    private void requestUpdateAlarm()
    {
        // The lower limit is fixed, so only the upper limit comes from the user; both stay
        // strings, the form in which they are passed to the request.
        String tempAlarmMin = "-127";
        String tempAlarmMax = getEditText(R.id.edAlarmTo1).getText().toString();


        if (Utils.isAtLeastOneNullString(tempAlarmMin, tempAlarmMax))
        {
            showOkMessage(getMessage(R.string.label_missingcredentials));

            return;
        }

        // A non-numeric entry returns with no message or vibration, unlike the other failed
        // checks.
        if ((!Utils.isNumeric(tempAlarmMin)) || (!Utils.isNumeric(tempAlarmMax)))
        {
            return;
        }


        // The accepted range for both limits is -127 to 127 inclusive, and the upper limit may not
        // be below the lower one; with the lower limit fixed at -127 this check passes.
        if (Integer.parseInt(tempAlarmMin) < -127)
        {
            Toast.makeText(this, getMessage(R.string.lDeviceAlarmMin), Toast.LENGTH_SHORT).show();

            vibrate(500);

            return;
        }

        // Example: 130 fails here; -130 fails the next check because it is below -127; 20 passes
        // all three and is sent.
        if (Integer.parseInt(tempAlarmMax) > 127)
        {
            Toast.makeText(this, getMessage(R.string.lDeviceAlarmMax), Toast.LENGTH_SHORT).show();

            vibrate(500);

            return;
        }

        // Shows the same upper-limit message as the check above.
        if (Integer.parseInt(tempAlarmMax) < Integer.parseInt(tempAlarmMin))
        {
            Toast.makeText(this, getMessage(R.string.lDeviceAlarmMax), Toast.LENGTH_SHORT).show();

            vibrate(500);

            return;

        }

        // The button is made unclickable before the request goes out, so a further press does not
        // send it again meanwhile.
        setButtonClickable(_bUpdateTemp, false);

        // The request carries the action name, the two limits and the device id taken from the
        // intent.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_ALARMS_BY_ID", tempAlarmMin, tempAlarmMax, _deviceId));
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object param)
    {
        switch (type)
        {
            case NONE:
            {
                return super.onBroadcastApplicationOverride(type, param);
            }

            default:
            {
                return super.onBroadcastApplicationOverride(type, param);
            }
        }
    }


    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object param)
    {
        switch (type)
        {
            case NONE:
            {
                return super.onBroadcastNetworkOverride(type, param);
            }

            default:
            {
                return super.onBroadcastNetworkOverride(type, param);
            }
        }
    }


    protected int[] getControlID()
    {
        return ControlID;
    }


    protected int getLayoutID()
    {
        return R.layout.activity_product_tempratures;
    }
}
