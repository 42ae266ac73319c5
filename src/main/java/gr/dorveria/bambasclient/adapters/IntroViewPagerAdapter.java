/*
 * Supplies the pages of an intro ViewPager from a list of IntroItem values, one page per item.
 * Each page is inflated from a layout, filled with the item's title, description and image, and
 * attached to the container. The page view itself is returned as the key object, so
 * isViewFromObject compares by identity and destroyItem casts the key back to a View to detach it.
 */
package gr.dorveria.bambasclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.IntroItem;

import java.util.List;

public class IntroViewPagerAdapter  extends PagerAdapter {
    private Context mContext;
    private List<IntroItem> mListScreen;


    public IntroViewPagerAdapter(Context mContext, List<IntroItem> mListScreen) {
        this.mContext = mContext;
        this.mListScreen = mListScreen;
    }



    @Override
    public Object instantiateItem( ViewGroup container, int position) {
        //inflate view
        LayoutInflater inflater =  (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached by the addView call below, so each page is added
        // to the container exactly once.
        View layoutScreen = inflater.inflate(R.layout.intro_layout_content, null);

        ImageView img = layoutScreen.findViewById(R.id.intro_img);
        TextView title = layoutScreen.findViewById(R.id.intro_title);
        TextView description = layoutScreen.findViewById(R.id.intro_description);

        // The position is used directly as a list index, so it must be below getCount.
        title.setText(mListScreen.get(position).getTitle());
        description.setText(mListScreen.get(position).getDescription());
        img.setImageResource(mListScreen.get(position).getScreenImg());


        container.addView(layoutScreen);

        return layoutScreen;
    }

    @Override
    public int getCount() {
        return mListScreen.size();
    }

    @Override
    public boolean isViewFromObject( View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem( ViewGroup container, int position,  Object object) {
        container.removeView((View) object);
    }
}
