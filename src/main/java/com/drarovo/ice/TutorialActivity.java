/*
 * Shows a four-page tutorial in a ViewPager with a circle indicator, and each page is a
 * TutorialFragment chosen by position. A gesture detector watches touches on the pager without
 * consuming them. A confirmed tap moves to the next page, or ends the tutorial on the last one,
 * and a leftward, mostly horizontal fling on the last page also ends it. Each page selection
 * changes the background of the main layout. Ending opens MainActivity with SINGLE_TOP, while the
 * home icon and the menu item open it with a "nav_close" extra.
 */
package com.drarovo.ice;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarovo.ice.utils.RuntimePermissionChecker;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends BaseActivity {

    private CircleIndicator mIndicator;
    private ViewPager mViewPager;
    /**
     * Declared as PagerAdapter but holds a TutorialAdapter; its count of 4 bounds both the tap and
     * the fling handling.
     */
    PagerAdapter mAdapter;
    private ImageView mIvHome;
    private LinearLayout mMain;

    private static final int HOME_BUTTON_ID = 345;

    /**
     * Used by the home icon in the layout; the menu item repeats the same steps inline.
     */
    void home() {
        finish();
        startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mIndicator = findViewById(R.id.indicator);
        mViewPager = findViewById(R.id.pager);
        mMain = findViewById(R.id.main);

        mIvHome = findViewById(R.id.home);
        mIvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home();
            }
        });

        mAdapter = new TutorialAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mViewPager);

        /////////////
        //END TAP
        final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                int position = mViewPager.getCurrentItem();

                // With 4 pages the last index is 3. Taps on pages 0 to 2 advance one page, and a
                // tap on page 3 ends the tutorial.
                if (position < mAdapter.getCount() - 1) {
                    mViewPager.setCurrentItem(position + 1);
                } else {
                    endTutorial();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                // Horizontal swipe to the left
                if (e1.getX() > e2.getX()) {
                    // Horizontal distance must exceed vertical distance. For example, a fling from
                    // x=600 to x=100 with 50 px of vertical drift counts and ends the tutorial on
                    // page 3. On other pages this returns true, and the pager's own swipe still
                    // turns the page, since onTouch does not consume the event.
                    if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                        if (mViewPager.getCurrentItem() == mAdapter.getCount() - 1) {
                            endTutorial();
                        }
                        return true;
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

        });

        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                // Returning false lets the ViewPager still handle drags and swipes; the detector
                // only observes the events.
                return false;
            }
        });

        //END TAP
        ////////////


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The cases match the four positions from getCount. Pages 0 and 1 use color
                // resources, and pages 2 and 3 use fixed opaque RGB colors.
                switch (position) {
                    case 0:
                        mMain.setBackgroundResource(R.color.background);
                        break;
                    case 1:
                        mMain.setBackgroundResource(R.color.red2);
                        break;
                    case 2:
                        mMain.setBackgroundColor(Color.argb(255, 242, 171, 48));
                        break;
                    case 3:
                        mMain.setBackgroundColor(Color.argb(255, 164, 164, 164));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public class TutorialAdapter extends FragmentPagerAdapter {

        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment for each page comes from TutorialFragment.getInstance, keyed by its
            // position.
            return TutorialFragment.getInstance(position);
        }

        @Override
        public int getCount() {
            // onPageSelected has no case for a position above 3, so such a page would keep
            // whatever background was last set.
            return 4;
        }
    }

    private void endTutorial() {
        // SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking
        // another copy; no "nav_close" extra is sent here.
        finish();
        startActivity(
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, HOME_BUTTON_ID, 0, "").
                setIcon(R.drawable.ic_home).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // RESULT_OK lets a caller that started this screen for a result see that the Up
                // arrow was pressed.
                setResult(RESULT_OK);
                finish();
                return true;
            case HOME_BUTTON_ID:
                finish();
                startActivity(new Intent(this, MainActivity.class).putExtra("nav_close", true));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        RuntimePermissionChecker.verifyPermissions(grantResults);
    }
}
