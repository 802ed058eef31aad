/*
 * A help activity that builds a PagerAdapter over the string array, which is read once in
 * onCreate. Each page is a TextView, inflated when the pager asks for it and removed when the
 * pager drops it, so only the pages near the current one exist at a time.
 */
package com.renrovan.tubik.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.tubik.R;

/**
 * Help screen: the help pages of the "intro_pages" string array, one per swipe, and a close
 * button.
 */
public class ABCMusicIntro extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final String[] pages = getResources().getStringArray(R.array.intro_pages);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // attachToRoot is false because the pager needs the view added by hand below. With
                // true, inflate would return the container, and the TextView cast would fail.
                TextView page = (TextView) getLayoutInflater().inflate(R.layout.row_intro_page, container, false);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes the addView of instantiateItem, or dropped pages would stay inside the
                // pager.
                container.removeView((View) object);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
