/*
 * Shows a four-page intro pager of images, with a grid of page indicators and a start button that
 * closes the screen. mPagerData holds one flag per page, true only for the selected page, and the
 * indicator adapter draws from that same list. On each page change, setSelPager refills the list
 * in place and notifies the adapter. Each page is an IndexFragment whose arguments carry an image
 * resource id under "index_resid".
 */
package com.edu.school;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.edu.school.view.IndexFragment;
import com.edu.school.view.utils.IndexPageAdapter;
import com.edu.school.view.utils.IndexPageIndicatorAdapter;

import java.util.ArrayList;

public class IndexActivity extends FragmentActivity {

	/**
	 * Used by the page loop, the indicator list and the last-page check; a larger count also needs
	 * more image cases in initView, or the extra pages fall to the default image.
	 */
	private static final int INDEX_COUNT = 4;

	private ArrayList<Boolean> mPagerData;
	private IndexPageIndicatorAdapter mIndicatorAdapter;

	private Button mStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_activity);
		initView();
	}

	/**
	 * The list is refilled rather than replaced because the adapter keeps this same reference.
	 * Position 2 gives [false, false, true, false] and hides the start button.
	 */
	protected void setSelPager(int position) {
		mPagerData.clear();
		for (int i = 0; i < INDEX_COUNT; i++) {
			if (i == position) {
				mPagerData.add(true);
			} else {
				mPagerData.add(false);
			}
		}
		mIndicatorAdapter.notifyDataSetChanged();
		// the start button only shows on the last page
		if (position == INDEX_COUNT - 1) {
			mStart.setVisibility(View.VISIBLE);
		} else {
			mStart.setVisibility(View.GONE);
		}
	}

	private void initView() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		mStart = (Button) findViewById(R.id.btn_start);
		GridView pagerIndex = (GridView) findViewById(R.id.paper_index);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setSelPager(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		ArrayList<Fragment> pages = new ArrayList<Fragment>();
		int id;
		for (int i = 0; i < INDEX_COUNT; i++) {
			IndexFragment fragment = new IndexFragment();
			Bundle bundle = new Bundle();
			switch (i) {
			case 0:
			// The default shares case 0, so id always has a value before it is put into the
			// bundle.
			default:
				id = R.mipmap.index_1;
				break;

			case 1:
				id = R.mipmap.index_2;
				break;

			case 2:
				id = R.mipmap.index_3;
				break;

			case 3:
				id = R.mipmap.index_4;
				break;
			}
			bundle.putInt("index_resid", id);
			fragment.setArguments(bundle);
			pages.add(fragment);
		}

		viewPager.setAdapter(new IndexPageAdapter(getSupportFragmentManager(), pages));

		// Page 0 is marked as selected at the start, to match the pager's first page.
		mPagerData = new ArrayList<Boolean>();
		mPagerData.add(true);
		for (int i = 1; i < INDEX_COUNT; i++) {
			mPagerData.add(false);
		}

		mIndicatorAdapter = new IndexPageIndicatorAdapter(mPagerData, getLayoutInflater());
		pagerIndex.setAdapter(mIndicatorAdapter);

		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
