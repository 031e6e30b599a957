/*
 * A FragmentPagerAdapter subclass, built through a protected constructor, that overrides the
 * count, title and item callbacks a ViewPager uses to create its pages.
 */
package com.ixbeto.glideapp.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

  @Override
  public int getCount() {
    throw null;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    throw null;
  }

  protected FragmentViewPagerAdapter() {
    super(null);
  }

  @Override
  public Fragment getItem(int position) {
    throw null;
  }

}
