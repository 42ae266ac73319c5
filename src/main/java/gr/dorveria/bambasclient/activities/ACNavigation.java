package gr.dorveria.bambasclient.activities;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.fragments.ABFragment;
import gr.dorveria.bambasclient.activities.fragments.ACDeviceList;
import gr.dorveria.bambasclient.activities.fragments.ACPairing;
import gr.dorveria.bambasclient.activities.fragments.ACSettings;
import gr.dorveria.bambasclient.activities.fragments.ACWebsite;
import gr.dorveria.bambasclient.model.instance.AppActivity;

/**
 * The screen after login. The device list, pairing, the website and the settings are the pages
 * of a ViewPager, one tab each. The pages are added into the pager's container, so they show as
 * plain fragments rather than as bottom sheets, and the pager's visibility hint tells each page
 * when it is shown or hidden.
 */
public class ACNavigation extends AppActivity {

    private int[] ControlID = new int[]{R.id.navigation_viewpager, R.id.navigation_tabs};

    @Override
    protected void onControlsFoundOverride() {
        ViewPager pager = (ViewPager) findViewById(R.id.navigation_viewpager);
        pager.setAdapter(new NavigationPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.navigation_tabs)).setupWithViewPager(pager);
    }

    /**
     * A popup a page opens itself comes back through super, which hands it to that page under
     * the page's own request code (androidx gives such requests codes above 0xFFFF here). Results
     * of requests made through this activity keep their 16-bit code and are passed on to the
     * pages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xFFFF0000) != 0) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ABFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The same split as onActivityResult: a page's own permission request returns to it through
     * super, one asked through this activity is passed on to the pages.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode & 0xFFFF0000) != 0) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ABFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_navigation;
    }

    /**
     * With BEHAVIOR_SET_USER_VISIBLE_HINT the adapter calls setUserVisibleHint on the pages, which
     * ABFragment turns into onVisibilityChanged: the shown page listens and refills its data, a
     * hidden one stops listening.
     */
    private class NavigationPagerAdapter extends FragmentPagerAdapter {

        private final int[] _titles = {
                R.string.account_tab_devices,
                R.string.account_tab_pairing,
                R.string.account_tab_website,
                R.string.account_tab_settings
        };

        NavigationPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return ACDeviceList.Create();
                case 1:
                    return ACPairing.Create();
                case 2:
                    return ACWebsite.Create();
                default:
                    return ACSettings.Create();
            }
        }

        @Override
        public int getCount() {
            return _titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(_titles[position]);
        }
    }
}
