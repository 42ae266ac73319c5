/*
 * Shows a three-page swipeable introduction and then hands off to the login screen. onCreate
 * builds the page list and binds it to the ViewPager, relying on the base class's
 * onControlsFoundOverride hook to have found the tab indicator and buttons first. Next on the last
 * page and Skip both record INTRO_VIEWED in the APPDATA preferences, start ACLogin and close this
 * screen. Back asks for exit confirmation through a yes/no popup, and the answer comes back
 * through onActivityResult, which shuts the app down on confirmation.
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

public class ACIntro extends AppActivity {

    /**
     * Control ids handed to the base class through getControlID.
     */
    private int[] ControlID = new int[]{R.id.bNext, R.id.bSkip};
    private List<IntroItem> mList;
    private ViewPager screenPager;
    private IntroViewPagerAdapter introViewPagerAdapter;
    private TabLayout tabIndicator;
    /**
     * Page index used by the Next handler; it is re-read from the pager on every click, so a swipe
     * never leaves it stale.
     */
    private int position = 0;
    Button _bNext, _bSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is attached, so these two
        // calls come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);


        // Pages appear in the order added here, and the Next handler treats the size of this list
        // as the end point.
        mList = new ArrayList<>();
        mList.add(new IntroItem(getMessage(R.string.label_introtitle1), getMessage(R.string.label_introdesc1), R.drawable.icon_intro1));
        mList.add(new IntroItem(getMessage(R.string.label_introtitle2), getMessage(R.string.label_introdesc2), R.drawable.icon_intro2));
        mList.add(new IntroItem(getMessage(R.string.label_introtitle3), getMessage(R.string.label_introdesc3), R.drawable.icon_intro3));


        screenPager = (ViewPager) findViewById(R.id.screen_viewpager);
        introViewPagerAdapter = new IntroViewPagerAdapter(this, mList);
        screenPager.setAdapter(introViewPagerAdapter);


        // tabIndicator is assigned only in onControlsFoundOverride, so that hook must have run by
        // this point; the indicator then follows the pager's pages.
        tabIndicator.setupWithViewPager(screenPager);
    }

    @Override
    protected void onControlsFoundOverride() {
        tabIndicator = (TabLayout) findViewById(R.id.tab_indicator);
        _bNext = getButton(R.id.bNext);
        _bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = screenPager.getCurrentItem();
                // Example with three pages: on page 0, Next moves to page 1; on page 2, position
                // becomes 3, which equals the list size and triggers the finish branch below.
                if (position < mList.size()) {

                    position++;
                    screenPager.setCurrentItem(position);
                }

                if (position == mList.size()) {
                    // Storing the flag before leaving is what marks the intro as seen; Skip stores
                    // the same flag.
                    StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.INTRO_VIEWED, true);
                    startActivity(ACIntro.this, ACLogin.class, false);
                    finishMe();
                }
            }
        });


        _bSkip = getButton(R.id.bSkip);
        _bSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.INTRO_VIEWED, true);
                startActivity(ACIntro.this, ACLogin.class, false);
                finishMe();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // The popup's answer returns to onActivityResult under PROCEED, where CONFIRM_EXIT shuts
        // the app down.
        onPopupSend(PopupType.YESNO,
                getMessage(R.string.label_confirmexit),
                RequestCodes.PROCEED,
                ResponseCodes.CONFIRM_EXIT);
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object object) {

        // Every type, NONE included, ends up handled by the superclass; the switch only gives
        // screen-specific cases a place to go.
        switch (type) {
            case NONE: {
                break;
            }

            default: {
                return super.onBroadcastApplicationOverride(type, object);
            }
        }

        return super.onBroadcastApplicationOverride(type, object);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object object) {

        switch (type) {
            case NONE: {
                break;
            }

            default: {
                return super.onBroadcastNetworkOverride(type, object);
            }
        }

        return super.onBroadcastNetworkOverride(type, object);
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_intro;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (resultCode == ResponseCodes.CONFIRM_EXIT.getId()) {
                ShutdownManager.getInstance().shutdown();
            }
        }
    }
}
