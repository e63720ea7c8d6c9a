/*
 * Keeps a position-to-fragment map beside FragmentStatePagerAdapter's own bookkeeping.
 * instantiateItem records the fragment the superclass returns, and destroyItem drops it, so
 * getRegisteredFragment only answers for pages that are currently alive.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Remembers the live fragment of each page it instantiated, until the page is destroyed, so
 * getRegisteredFragment can reach the fragment shown at a position.
 */
public abstract class SmartFragmentStatePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position; an entry lives from instantiateItem until destroyItem for the same
     * position.
     */
    private SparseArray<T> registeredFragments = new SparseArray<T>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast to T is erased at runtime and checks nothing, so it holds only if every
        // fragment this adapter creates is a T.
        T fragment = (T) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a page that is not instantiated.
     */
    public T getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
