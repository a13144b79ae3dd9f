/*
 * Hosts a two-tab pager of room affiliation lists: tab 0 holds an AdmminFragment and tab 1 a
 * MemberFragment, and the tabs are linked to the pager. The account and group extras are copied
 * into public static fields before the fragments exist so that the fragments can read them.
 * Opening another Owner screen overwrites these fields for every instance.
 */
package org.jalsazo.android.room;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import org.jalsazo.R;

/**
 * Room affiliations: the admins and the members of a room in two tabs. The fragments find the
 * room through the static account and group, taken from the extras.
 */
public class Owner extends AppCompatActivity {
    public static String account;
    public static String group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set before setContentView and the adapter, so they are in place before any
        // fragment is created.
        account = getIntent().getStringExtra("account");
        group = getIntent().getStringExtra("group");
        setContentView(R.layout.owner);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    // FragmentPagerAdapter calls getItem only when it holds no fragment for the
                    // position yet.
                    return new AdmminFragment();
                }
                return new MemberFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "المدراء" : "الأعضاء";
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // The tab titles come from getPageTitle.
        tabs.setupWithViewPager(pager);
    }
}
