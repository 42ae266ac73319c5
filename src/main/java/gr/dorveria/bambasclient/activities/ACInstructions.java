/*
 * Full-screen introduction that pages through three IntroItem slides, each with a title, text and
 * drawable, shown by IntroViewPagerAdapter in a ViewPager with a TabLayout indicator. Next moves
 * one page forward. Once it passes the last page, it records Data.INTRO_VIEWED in the APPDATA
 * preferences and opens ACLogin; Skip does the same at once. Back asks for exit confirmation with
 * a yes/no popup, and onActivityResult shuts the app down when that popup answers CONFIRM_EXIT.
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
import com.dalderia.types.PopupType;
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

public class ACInstructions extends AppActivity
{
    Button _bNext;
    Button _bSkip;

    /**
     * Page index the Next handler works from. It is re-read from the pager on every tap, so
     * swiping keeps it in step.
     */
    private int position = 0;
    private ViewPager screenPager;
    private IntroViewPagerAdapter introViewPagerAdapter;
    private TabLayout tabIndicator;

    /**
     * Slide list shared by the adapter and the Next handler; its size decides when the intro ends.
     */
    private List<IntroItem> mList;

    private int[] ControlID = new int[]{
            R.id.bNext,
            R.id.bSkip,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Android requires requestWindowFeature before any content view is set, so these window
        // calls come before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        super.onCreate(savedInstanceState);

        mList = new ArrayList<>();
        mList.add(new IntroItem("Πολλαπλές συσκευές", "Η εφαρμογή σας επιτρέπει την ταυτόχρονη διαχείριση πολλών συσκευών", R.drawable.icon_intro1));
        mList.add(new IntroItem("Άμεση Εποπτεία", "Δείτε την θερμοκρασία της συσκευής σας σε πραγματικό χρόνο και λάβετε ειδοποιήσεις για την λειτουργία της", R.drawable.icon_intro2));
        mList.add(new IntroItem("Ιστορικό Θερμοκρασιών", "Το Ιστορικό θερμοκρασιών της συσκευής είναι διαθέσιμο ξεχωριστά ανά συσκευή για μεγάλο χρονικό διάστημα", R.drawable.icon_intro3));

        screenPager =  findViewById(R.id.screen_viewpager);
        introViewPagerAdapter =  new IntroViewPagerAdapter(this,mList);
        screenPager.setAdapter(introViewPagerAdapter);
        // tabIndicator is assigned in onControlsFoundOverride, so that hook must have run during
        // super.onCreate or this call meets a null field.
        tabIndicator.setupWithViewPager(screenPager);
    }

    @Override
    protected int[] getControlID()
    {
        return ControlID;
    }

    @Override
    protected int getLayoutID()
    {
        return R.layout.activity_intro;
    }

    @Override
    protected void onControlsFoundOverride()
    {
        tabIndicator = findViewById(R.id.tab_indicator);

        _bNext = getButton(R.id.bNext);
        _bNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Worked example with three slides: on page 0 a tap goes to page 1, and on page 1
                // to page 2. On page 2 position becomes 3, which equals the list size, so the
                // intro is marked viewed and ACLogin opens.
                position = screenPager.getCurrentItem();
                if (position < mList.size())
                {
                    position++;
                    screenPager.setCurrentItem(position);
                }

                if (position == mList.size())
                {
                    // Storing INTRO_VIEWED marks the intro as seen; both Next at the end and Skip
                    // store it before leaving.
                    StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.INTRO_VIEWED, true);
                    startActivity(ACInstructions.this, ACLogin.class, false);
                    finishMe();
                }
            }
        });

        _bSkip = getButton(R.id.bSkip);
        _bSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.INTRO_VIEWED, true);
                startActivity(ACInstructions.this, ACLogin.class, false);
                finishMe();
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // Back does not leave directly; the popup's answer arrives in onActivityResult under
        // RequestCodes.PROCEED.
        onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmexit), RequestCodes.PROCEED, ResponseCodes.CONFIRM_EXIT);
    }

    @Override
    protected Object onBroadcastApplicationOverride(final BroadcastTypeApplication broadcastTypeApplication, final Object object)
    {
        // Every application and network broadcast, NONE included, is passed on to the base class
        // unchanged.
        switch (broadcastTypeApplication)
        {
            case NONE:
            {
                return super.onBroadcastApplicationOverride(broadcastTypeApplication, object);
            }

            default:
                return super.onBroadcastApplicationOverride(broadcastTypeApplication, object);
        }
    }

    @Override
    protected Object onBroadcastNetworkOverride(final BroadcastTypeNetwork broadcastTypeNetwork, final Object object)
    {
        switch (broadcastTypeNetwork)
        {
            case NONE:
            {
                return super.onBroadcastNetworkOverride(broadcastTypeNetwork, object);
            }

            default:
                return super.onBroadcastNetworkOverride(broadcastTypeNetwork, object);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a PROCEED request answered with CONFIRM_EXIT shuts down; any other result leaves
        // the intro open.
        if(requestCode == RequestCodes.PROCEED.getId())
        {
            if(resultCode == ResponseCodes.CONFIRM_EXIT.getId())
            {
                ShutdownManager.getInstance().shutdown();
            }
        }
    }
}
