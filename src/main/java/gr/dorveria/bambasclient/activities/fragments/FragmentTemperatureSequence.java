/*
 * A full-screen fragment that lets the user pick a temperature filter number from a radio group
 * and then broadcasts that choice. The starting number comes in through the "selection" argument
 * and is read back in onCreate. onControlsFound, an ABFragment hook, checks the radio button that
 * matches that number and wires the apply button. On apply, the checked button is turned back into
 * a number and broadcast as ON_TEMPERATURE_FILTER_SELECT through the BroadcastTable singleton, and
 * then the fragment is dismissed.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.BroadcastTable;

public class FragmentTemperatureSequence extends ABFragment
{

    /**
     * Filter number shown and chosen; 1 unless the constructor or the arguments say otherwise. The
     * switches below handle only 1, 2, 3, 4 and 6, with no 5.
     */
    private int _currentSelection = 1;

    /**
     * Empty constructor so the framework can re-create the fragment; the selection then comes only
     * from the arguments bundle.
     */
    public FragmentTemperatureSequence()
    {
    }

    /**
     * The number is kept in two places, the field and the arguments bundle, because Android keeps
     * a fragment's arguments when it re-creates it. setArguments must come before getArguments
     * here, since putInt writes into that new bundle.
     */
    public FragmentTemperatureSequence(int currentselection)
    {
        _currentSelection = currentselection;
        setArguments(new Bundle());
        getArguments().putInt("selection", currentselection);
    }

    /**
     * Factory that goes through the argument-storing constructor, so the selection reaches
     * onCreate.
     */
    public static FragmentTemperatureSequence newInstance(int currentselection)
    {
        return new FragmentTemperatureSequence(currentselection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments value wins, and the field's current value is used only when the
        // "selection" key is absent.
        _currentSelection = getArguments().getInt("selection", _currentSelection);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
    }

    @Override
    protected boolean isFull() {
        return true;
    }





    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutID()
    {
        return R.layout.fragment_temperatures_sequence;
    }


    @Override
    protected void onControlsFound()
    {
        // RGroup holds the filter buttons; the click listener below reads its checked id, so it is
        // captured as final.
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.RGroup);

        // Maps the number to its button, so 3 checks rbTempFilter3. Any other value, such as 5,
        // checks nothing here, and the group keeps whatever state the layout gives it.
        switch(_currentSelection)
        {
            case 1:
                radioGroup.check(R.id.rbTempFilter1);
                break;
            case 2:
                radioGroup.check(R.id.rbTempFilter2);
                break;
            case 3:
                radioGroup.check(R.id.rbTempFilter3);
                break;
            case 4:
                radioGroup.check(R.id.rbTempFilter4);
                break;
            case 6:
                radioGroup.check(R.id.rbTempFilter6);
                break;
            default:

                break;
        }

        findViewById(R.id.bapply).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reverse of the switch above: the checked button's id picks the number sent. For
                // example, rbTempFilter6 broadcasts 6.
                switch(radioGroup.getCheckedRadioButtonId())
                {
                    case R.id.rbTempFilter1:
                    {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_TEMPERATURE_FILTER_SELECT, 1);

                        break;
                    }
                    case R.id.rbTempFilter2:
                    {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_TEMPERATURE_FILTER_SELECT, 2);

                        break;
                    }
                    case R.id.rbTempFilter3:
                    {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_TEMPERATURE_FILTER_SELECT, 3);

                        break;
                    }
                    case R.id.rbTempFilter4:
                    {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_TEMPERATURE_FILTER_SELECT, 4);

                        break;
                    }
                    case R.id.rbTempFilter6:
                    {
                        BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_TEMPERATURE_FILTER_SELECT, 6);

                        break;
                    }

                    // getCheckedRadioButtonId gives -1 when nothing is checked; returning here
                    // sends nothing and keeps the fragment open.
                    default:
                        return;
                }

                // Reached only after one of the cases has broadcast a number.
                dismiss();

            }
        });


    }

    /**
     * No application broadcast is handled, and true is returned for every type.
     */
    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object object)
    {

        switch (type)
        {
            case NONE:
            {
                break;
            }


            default:
            {
                break;
            }
        }

        return true;
    }

    /**
     * No network broadcast is handled either, and true is returned for every type.
     */
    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object object)
    {

        switch (type)
        {
            case NONE:
            {


                break;
            }

            default:
            {
                break;
            }
        }

        return true;
    }




}
