/*
 * Builds the VIP activation screen from a three-page ViewPager and three pairs of forward and back
 * buttons, all of which move the same pager. The pages are not inflated: the inner SlideAdapter
 * looks them up by id in the hosting activity and caches each one in view1, view2 or view3 for
 * reuse. onActivityCreated sets the action bar title, and onStart registers this fragment and the
 * VIP menu screen with MainScreen, which must be the hosting activity for those casts to succeed.
 */
package cz.velsazo.screen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.R;
import cz.velsazo.User;
import cz.velsazo.screen.MainScreen;

/**
 * Screen with VIP membership activate options.
 * 
 */
public class VIPFragment extends Fragment {

	public static VIPFragment newInstance() {
		return new VIPFragment();
	}

	/**
	 * Cached view of the first pager page.
	 */
	View view1 = null;

	/**
	 * Cached view of the second pager page.
	 */
	View view2 = null;

	/**
	 * Cached view of the third pager page.
	 */
	View view3 = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vip, container, false);
		// The pager is final so the anonymous click listeners can capture it, and each listener
		// reads getCurrentItem at click time.
		final ViewPager imagesPager = (ViewPager) rootView.findViewById(R.id.vip_slide);
		imagesPager.setAdapter(new SlideAdapter());
		// All three callbacks are empty, so page changes trigger no extra work.
		imagesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Each b12 button steps one page forward with an animated scroll, and each b11 button
		// steps one page back; the gold, silver and platinum pairs behave the same way. Back stops
		// at page 0, and forward only moves while the index is below 3.
		rootView.findViewById(R.id.vip_left_strip_b12_gold).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagesPager.getCurrentItem() < 3) {
					imagesPager.setCurrentItem(imagesPager.getCurrentItem() + 1, true);
				}
			}
		});
		rootView.findViewById(R.id.vip_left_strip_b11_gold).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagesPager.getCurrentItem() > 0) {
					imagesPager.setCurrentItem(imagesPager.getCurrentItem() - 1, true);
				}
			}
		});
		rootView.findViewById(R.id.vip_left_strip_b12_silver).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagesPager.getCurrentItem() < 3) {
					imagesPager.setCurrentItem(imagesPager.getCurrentItem() + 1, true);
				}
			}
		});
		rootView.findViewById(R.id.vip_left_strip_b11_silver).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagesPager.getCurrentItem() > 0) {
					imagesPager.setCurrentItem(imagesPager.getCurrentItem() - 1, true);
				}
			}
		});
		rootView.findViewById(R.id.vip_left_strip_b12_platinum).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagesPager.getCurrentItem() < 3) {
					imagesPager.setCurrentItem(imagesPager.getCurrentItem() + 1, true);
				}
			}
		});
		rootView.findViewById(R.id.vip_left_strip_b11_platinum).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagesPager.getCurrentItem() > 0) {
					imagesPager.setCurrentItem(imagesPager.getCurrentItem() - 1, true);
				}
			}
		});

		User user = User.getInstance();
		user.isVip();
		return rootView;
	}

	/**
	 * Set actionTitle to R.string.menu_item_vip_activate.
	 * 
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_vip_activate);
	}

	/**
	 * Change screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((MainScreen) getActivity()).setActualFragment(this);
		((MainScreen) getActivity()).setActualScreen(C.VIP_MENU);

	}

	/**
	 * Adapter for pricing slide.
	 * 
	 */
	private class SlideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * A page is looked up in the whole activity view hierarchy, so the fragment must be
		 * attached and the activity layout must contain vip_pager_1 to vip_pager_3. The first
		 * lookup for a position is stored in its cache field, and later calls return that field.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;

			if (position == 0) {
				if (view1 == null) {
					view = getActivity().findViewById(R.id.vip_pager_1);
					view1 = getActivity().findViewById(R.id.vip_pager_1);
				} else {
					view = view1;
				}

			} else if (position == 1) {
				if (view2 == null) {
					view = getActivity().findViewById(R.id.vip_pager_2);
					view2 = getActivity().findViewById(R.id.vip_pager_2);
				} else {
					view = view2;
				}
			} else if (position == 2) {
				if (view3 == null) {
					view = getActivity().findViewById(R.id.vip_pager_3);
					view3 = getActivity().findViewById(R.id.vip_pager_3);
				} else {
					view = view3;
				}
			}

			// The page view is detached from its current parent before it is added to this pager.
			// Any exception from the cast or the removal is ignored, and the add still runs.
			try {
				((ViewPager) view.getParent()).removeView(view);
			} catch (Exception e) {
			}

			((ViewPager) collection).addView(view);
			return view;

		}

		/**
		 * instantiateItem returns the view itself as the page key, so an identity comparison
		 * matches each page to its view.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		/**
		 * This only detaches the view: the cache field still holds it, so the next instantiateItem
		 * for that position reuses it.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
