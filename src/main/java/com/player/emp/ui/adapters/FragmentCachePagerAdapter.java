/*
 * Extends the state-saving fragment pager so that callers can look up the fragment currently alive
 * at a page position. A position is added when the pager instantiates its page, which may be a
 * fragment restored from saved state, and dropped when the pager destroys it, so getFragment
 * returns null for pages that are not currently created.
 */
package com.player.emp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentCachePagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public FragmentCachePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Fragment getFragment(int i){
        return this.fragments.get(i);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        this.fragments.put(position, fragment);
        return fragment;
    }
}
