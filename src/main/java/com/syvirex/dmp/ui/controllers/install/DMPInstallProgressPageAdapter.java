/*
 * Builds one ViewPager page per item from a caller-supplied list. instantiateItem inflates the
 * page layout, fills its image and title, adds the page to the container and returns the page
 * itself as the page's key object. isViewFromObject matches a view to its key by identity, and
 * destroyItem removes the page again.
 */
package com.syvirex.dmp.ui.controllers.install;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.syvirex.dmp.R;

import java.util.List;

/**
 * Pages of the install progress screen, one per item, each showing the item's image above its
 * title.
 */
public class DMPInstallProgressPageAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list, kept by reference; its size is the page count.
     */
    private final List<DMPInstallProgressPageItem> items;

    public DMPInstallProgressPageAdapter(Context context, List<DMPInstallProgressPageItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key object returned by instantiateItem is the page view itself, so identity
        // comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        DMPInstallProgressPageItem item = items.get(position);
        // The page is inflated without attaching it, because it is added to the container
        // explicitly below.
        View page = inflater.inflate(R.layout.install_progress_page_item, container, false);

        ImageView imageView = page.findViewById(R.id.install_progress_page_image);
        // An image id of 0 means the page has no image.
        if (item.getImageResId() != 0) {
            imageView.setImageResource(item.getImageResId());
        } else {
            imageView.setVisibility(View.GONE);
        }
        TextView titleView = page.findViewById(R.id.install_progress_page_title);
        titleView.setText(item.getTitle());

        // The pager leaves adding the page to this method; destroyItem undoes it with removeView.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view that instantiateItem returned, hence the cast.
        container.removeView((View) object);
    }
}
