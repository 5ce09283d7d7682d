/*
 * Supplies the eight wizard pages to a ViewPager. Each page fragment is created on demand and
 * cached by position in mFragments until destroyItem removes it. The page constants fix the order.
 * createPageFragment maps each position to a fragment, choosing the contact layout by device type,
 * and getPageTitle maps a fragment's class to its title. saveState returns null, so no pager state
 * is saved. shouldSkipPage lets the caller skip the parental and contact pages when startLevel is
 * true.
 */
package com.misadex.vision.ui.wizard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.settings.ParentalControlFragment;
import com.misadex.vision.ui.wizard.contact.WizardContactHorizontalFragment;
import com.misadex.vision.ui.wizard.contact.WizardContactVerticalFragment;

public class WizardLazyFragmentPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Must equal the number of page constants (0 to 7); getCount returns it and createPageFragment
   * throws for any other position.
   */
  private static final int WIZARD_PAGES = 8;
  public static final int WIZARD_PAGE_NAME = 0;
  public static final int WIZARD_PAGE_THEME = 1;
  public static final int WIZARD_PAGE_PARENTAL = 2;
  public static final int WIZARD_PAGE_PIN = 3;
  public static final int WIZARD_PAGE_ACCESS = 4;
  public static final int WIZARD_PAGE_CONTACT = 5;
  public static final int WIZARD_PAGE_RECOMMENDATION = 6;
  public static final int WIZARD_PAGE_FINISH = 7;

  private static Fragment createPageFragment(int position) {
    switch (position) {
      case WIZARD_PAGE_NAME:
        return WizardNameFragment.newInstance();
      case WIZARD_PAGE_THEME:
        return WizardThemeFragment.newInstance();
      case WIZARD_PAGE_PARENTAL:
        return ParentalControlFragment.newInstanceForWizard();
      case WIZARD_PAGE_PIN:
        return WizardPinFragment.newInstance();
      case WIZARD_PAGE_ACCESS:
        return WizardAccessFragment.newInstance();
      case WIZARD_PAGE_CONTACT:
        // Normal devices get the vertical contact layout and all others the horizontal one; both
        // map to the same title.
        if (AuthManager.getDevice().isNormal()) {
          return WizardContactVerticalFragment.newInstance();
        } else {
          return WizardContactHorizontalFragment.newInstance();
        }
      case WIZARD_PAGE_RECOMMENDATION:
        return WizardRecommendationFragment.newInstance();
      case WIZARD_PAGE_FINISH:
        return WizardFinishFragment.newInstance();
    }
    // Reached for any position outside 0 to 7, including negative ones.
    throw new IllegalArgumentException("page " + position + " does not exist (must be < " + WIZARD_PAGES + ")");
  }

  /**
   * A null fragment or an unlisted class falls back to the generic wizard title.
   */
  private static String getPageTitle(Context context, Fragment fragment) {
    if (fragment == null) {
      return context.getString(R.string.title_profile_wizard);
    } else if (fragment instanceof WizardNameFragment) {
      return context.getString(R.string.title_profile_wizard_name);
    } else if (fragment instanceof WizardPinFragment) {
      return context.getString(R.string.title_profile_wizard_pin);
    } else if (fragment instanceof ParentalControlFragment) {
      return context.getString(R.string.settings_parental_control);
    } else if (fragment instanceof WizardThemeFragment) {
      return context.getString(R.string.settings_color_scheme);
    } else if (fragment instanceof WizardAccessFragment) {
      return context.getString(R.string.title_profile_wizard_access);
    } else if (fragment instanceof WizardContactHorizontalFragment || fragment instanceof WizardContactVerticalFragment) {
      return context.getString(R.string.title_profile_wizard_contact);
    } else if (fragment instanceof WizardRecommendationFragment) {
      return context.getString(R.string.title_profile_wizard_recommendation);
    } else if (fragment instanceof WizardFinishFragment) {
      return context.getString(R.string.title_profile_wizard_finish);
    }
    return context.getString(R.string.title_profile_wizard);
  }

  /**
   * Cache keyed by page position. destroyItem removes the entry, so the next getItem builds a
   * fresh fragment.
   */
  private final SparseArray<Fragment> mFragments = new SparseArray<>();

  public WizardLazyFragmentPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getCount() {
    return WIZARD_PAGES;
  }

  @Override
  public Fragment getItem(int position) {
    // Routing through the cache makes getItemTitle and the pager work with the same fragment
    // instance for a position.
    return getCachedFragment(position);
  }

  @Override
  public Parcelable saveState() {
    // Returning null means this adapter saves no page state.
    return null;
  }

  public String getItemTitle(Context context, int position) {
    // May create and cache the page's fragment just to read its title.
    return getPageTitle(context, getItem(position));
  }

  /**
   * Only the parental control page supports reset; other positions, and a parental page not in the
   * cache, are ignored.
   */
  public void resetFragment(int position) {
    if (position == WIZARD_PAGE_PARENTAL) {
      ParentalControlFragment fragment = (ParentalControlFragment) mFragments.get(position);
      if (fragment != null) {
        fragment.reset();
      }
    }
  }

  /**
   * Synchronized so that two callers cannot create two fragments for the same position.
   */
  protected synchronized Fragment getCachedFragment(int position) {
    Fragment fragment = mFragments.get(position);
    if (fragment == null) {
      fragment = createPageFragment(position);
      mFragments.put(position, fragment);
    }
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
    // Dropped after the base class removes the page, so the cache never returns a destroyed
    // instance.
    mFragments.delete(position);
  }

  /**
   * Example: with startLevel true, position 2 or 5 gives true and position 3 gives false; with
   * startLevel false the result is always false.
   */
  public static boolean shouldSkipPage(int position, boolean startLevel) {
    return startLevel && (position == WIZARD_PAGE_PARENTAL || position == WIZARD_PAGE_CONTACT);
  }
}
