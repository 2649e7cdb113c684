/*
 * Builds ServerPagerAdapter with two ObservableRecyclerView pages in a Robolectric application
 * context, then checks the page count and that page 0 is titled VIP and page 1 Free.
 */
package com.velvovia.vpn.serverlist;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server list's pager: page 0 is the VIP list, every other page the free list. */
@RunWith(RobolectricTestRunner.class)
public class ServerPagerAdapterTest {

    @Test
    public void firstPageIsVipAndTheOthersAreFree() {
        Context context = RuntimeEnvironment.getApplication();
        ServerPagerAdapter adapter = new ServerPagerAdapter(context, Arrays.asList(
                new ObservableRecyclerView(context), new ObservableRecyclerView(context)));
        // Two views are passed in and two pages are counted.
        assertEquals(2, adapter.getCount());
        assertEquals("VIP", adapter.getPageTitle(0).toString());
        assertEquals("Free", adapter.getPageTitle(1).toString());
    }
}
