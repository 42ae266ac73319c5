/*
 * Shows a four-page full-screen pairing walkthrough in a ViewPager with a tab indicator, and
 * records in the app-data preferences that it has been seen. onCreate builds the page list and the
 * pager, while onControlsFoundOverride fetches the indicator and wires the Next and Skip buttons.
 * Both buttons can end by storing the PAIRING_TUTORIAL_VIEWED flag as true and closing the screen;
 * Skip always does, Next only when pressed on the last page. A PROCEED result carrying
 * CONFIRM_EXIT shuts the app down.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.Preferences;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.IntroViewPagerAdapter;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.IntroItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity class.
 */
public class ACPairingTutorial extends AppActivity
{
    /**
     * Controls this screen declares, handed to the base class through getControlID.
     */
    private int[] ControlID =
            {
                    R.id.bNext, // Declared as _bNext
                    R.id.bSkip, // Declared as _bSkip
            };


    Button _bNext;
    Button _bSkip;


    /**
     * Page index Next works from; it is reread from the pager on each click, so pages reached by
     * swiping are counted too.
     */
    private int position = 0;


    private ViewPager screenPager;
    private IntroViewPagerAdapter introViewPagerAdapter;

    /**
     * The pages, in order; its size is also the value Next compares against to decide that the
     * last page was passed.
     */
    private List<IntroItem> mList;


    private TabLayout tabIndicator;


    protected void onCreate(Bundle savedInstanceState)
    {
        // The title removal and full-screen flags come before super.onCreate because Android needs
        // window features requested before any content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);


        // Each page pairs a title and a description from getMessage with a drawable; adding or
        // removing an entry here also changes when Next finishes the tutorial.
        mList = new ArrayList<>();
        mList.add(new IntroItem(getMessage(R.string.label_tutorialtitle1), getMessage(R.string.label_tutorialdesc1), R.drawable.ic_pairing_tutorial_1_icon));
        mList.add(new IntroItem(getMessage(R.string.label_tutorialtitle2), getMessage(R.string.label_tutorialdesc2), R.drawable.ic_pairing_tutorial_2_icon));
        mList.add(new IntroItem(getMessage(R.string.label_tutorialtitle3), getMessage(R.string.label_tutorialdesc3), R.drawable.ic_pairing_tutorial_3_icon));
        mList.add(new IntroItem(getMessage(R.string.label_tutorialtitle4), getMessage(R.string.label_tutorialdesc4), R.drawable.ic_pairing_tutorial_4_icon));


        screenPager = (ViewPager) findViewById(R.id.screen_viewpager);
        introViewPagerAdapter = new IntroViewPagerAdapter(this, mList);
        screenPager.setAdapter(introViewPagerAdapter);

        // tabIndicator is only assigned in onControlsFoundOverride, so that hook has to have run
        // by this point or this call fails on null.
        tabIndicator.setupWithViewPager(screenPager);
    }



    @Override
    protected void onControlsFoundOverride()
    {
        tabIndicator = (TabLayout) findViewById(R.id.tab_indicator);

        _bNext = getButton(R.id.bNext);
        _bNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Worked case with four pages: on page 0 position becomes 1 and the pager moves
                // on; on the last page (index 3) position becomes 4, the pager is asked for page 4
                // and the check below matches.
                position = screenPager.getCurrentItem();
                if (position < mList.size())
                {
                    position++;
                    screenPager.setCurrentItem(position);
                }


                // Only true after a press on the last page; the flag is stored before finishMe
                // closes the screen.
                if (position == mList.size())
                {
                    StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.PAIRING_TUTORIAL_VIEWED, true);
                    finishMe();
                }
            }
        });


        _bSkip = getButton(R.id.bSkip);
        _bSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skip stores the same flag as finishing through Next, so either exit counts as
                // having viewed the tutorial.
                StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.PAIRING_TUTORIAL_VIEWED, true);
                finishMe();
            }
        });
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }


    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object Package)
    {
        switch (type)
        {
            case NONE:
            {
                return super.onBroadcastApplicationOverride(type, Package);
            }

            default:
            {
                return super.onBroadcastApplicationOverride(type, Package);
            }
        }
    }


    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object Package)
    {
        switch (type)
        {
            case NONE:
            {
                return super.onBroadcastNetworkOverride(type, Package);
            }

            default:
            {
                return super.onBroadcastNetworkOverride(type, Package);
            }
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this pair of request and response codes triggers a shutdown; any other result is
        // left to the base class.
        if ((requestCode == RequestCodes.PROCEED.getId()) && (resultCode == ResponseCodes.CONFIRM_EXIT.getId()))
        {
            ShutdownManager.getInstance().shutdown();
        }
    }


    protected int[] getControlID()
    {
        return ControlID;
    }


    protected int getLayoutID()
    {
        return R.layout.activity_pairing_tutorial;
    }
}
