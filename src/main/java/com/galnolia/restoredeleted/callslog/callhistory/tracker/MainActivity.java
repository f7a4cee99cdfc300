/*
 * Sets up the main screen in onCreate. The toolbar becomes the action bar, and a ViewPager pages
 * through three fragments whose titles label the linked tabs. CallNoteService is then started, and
 * the options menu is inflated from main_menu.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.galnolia.restoredeleted.callslog.callhistory.tracker.Statistics.Statistic;

/**
 * Launcher: a Toolbar as the support action bar over three tabs (call log, contacts, statistics),
 * and the start of CallNoteService.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager viewPager = findViewById(R.id.viewpager);
        // The two arrays share indexes: position 0 pairs the call log page with the Call_log
        // title, and so on. A page added to one array needs an entry in the other, or getPageTitle
        // indexes past the end of titles.
        final Fragment[] pages = {new Fragment_Call_logs(), new Contact_Tab(), new Statistic()};
        final int[] titles = {R.string.Call_log, R.string.All_contacts, R.string.Statistic};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // This runs on every creation, including after a configuration change. Calling
        // startService on a service that is already running delivers the intent to it again; it
        // does not start a second instance.
        startService(new Intent(this, CallNoteService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
}
