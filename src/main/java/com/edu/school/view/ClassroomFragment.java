/*
 * Shows a two-page classroom screen: a ViewPager holding an InteractiveClsRoomFragment and a
 * LiveClsRoomFragment, two clickable titles that switch pages, and an image under the titles that
 * slides as the pager scrolls. mCurrentPos records which page is selected. onResume and onPause
 * pass the lifecycle on only to that page through onResumeFragment/onPauseFragment. Selecting a
 * page pauses the other child and resumes the new one. initView must run before any of these,
 * since it builds mFragments and finds the views.
 */
package com.edu.school.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.edu.school.R;
import com.edu.school.utils.DataUtil;
import com.edu.school.view.utils.ClsRoomPagerAdapter;

import java.util.ArrayList;

public class ClassroomFragment extends Fragment {

	private final static String TAG = "ClassroomFragment";
	
	private static final int T_LENGTH = 44;
	
	/**
	 * Index 0 is always the InteractiveClsRoomFragment and index 1 the LiveClsRoomFragment, as
	 * added in initView; the casts in onResume, onPause and doPageSelected rely on this order.
	 */
	private ArrayList<Fragment> mFragments;
	protected ViewPager mViewPager;
	private ImageView mBackView;

	/**
	 * Shared pixel width of both titles and the indicator image, and also how far the indicator
	 * moves for one full page of scrolling.
	 */
	private int mWidth;
	/**
	 * Indicator edges captured on the first scroll event; a value of 0 means they have not been
	 * captured yet.
	 */
	private int mLeft;
	private int mRight;

	private View mContentView;

	private int mCurrentPos;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls and initView runs only once; when it is returned
		// again it must first be removed from its previous parent, because a view can have only
		// one parent.
		if (mContentView == null) {
			mContentView = inflater.inflate(R.layout.classroom_fragment, container, false);
			initView();
		}
		
		ViewGroup p = (ViewGroup) mContentView.getParent();
		if (p != null) {
			p.removeView(mContentView);
		}
		return mContentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// mCurrentPos starts at 0, so before any page change the interactive page receives the
		// resume.
		if (mCurrentPos == 0) {
			((InteractiveClsRoomFragment)mFragments.get(0)).onResumeFragment();
		} else {
			((LiveClsRoomFragment)mFragments.get(1)).onResumeFragment();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mCurrentPos == 0) {
			((InteractiveClsRoomFragment)mFragments.get(0)).onPauseFragment();
		} else {
			((LiveClsRoomFragment)mFragments.get(1)).onPauseFragment();
		}
	}

	protected void doPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		if (mLeft == 0) {
			mLeft = mBackView.getLeft();
			mRight = mBackView.getRight();
		}
		
		if (positionOffset != 0) {
			// The indicator is shifted right from its captured position in proportion to the
			// scroll, e.g. mWidth 264 and positionOffset 0.5 give 132 px; an offset that truncates
			// to 0 leaves it in place.
			int offset = (int) (mWidth * positionOffset);
			if (offset > 0) {
				mBackView.layout(mLeft+offset, mBackView.getTop(), mRight+offset, mBackView.getBottom());
			}
		}
	}

	protected void doPageSelected(int position) {
		mCurrentPos = position;
		
		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams) mBackView.getLayoutParams();
		// Re-anchoring the indicator's left edge to the selected title and setting the params
		// requests a new layout, which places the indicator by rule instead of by the manual shift
		// from doPageScrolled.
		if (position == 0) {
			params.addRule(RelativeLayout.ALIGN_LEFT, R.id.title_one);
		} else {
			params.addRule(RelativeLayout.ALIGN_LEFT, R.id.title_two);
		}
		mBackView.setLayoutParams(params);
		
		InteractiveClsRoomFragment inter = (InteractiveClsRoomFragment)mFragments.get(0);
		LiveClsRoomFragment live = (LiveClsRoomFragment)mFragments.get(1);
		if (position == 0) {
			live.onPauseFragment();
			inter.onResumeFragment();
		}else{
			inter.onPauseFragment();
			live.onResumeFragment();
		}
	}

	private void initView() {
		mViewPager = (ViewPager) mContentView.findViewById(R.id.pager);
		mFragments = new ArrayList<Fragment>();
		mFragments.add(new InteractiveClsRoomFragment());
		mFragments.add(new LiveClsRoomFragment());
		FragmentPagerAdapter adapter = new ClsRoomPagerAdapter(
				getFragmentManager(), mFragments);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				doPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				doPageSelected(position);
			}
		});

		mViewPager.setAdapter(adapter);

		TextView titleOne = (TextView) mContentView.findViewById(R.id.title_one);
		TextView titleTwo = (TextView) mContentView.findViewById(R.id.title_two);

		mBackView = (ImageView) mContentView.findViewById(R.id.tbg);

		titleOne.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});

		titleTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		// Twice the pixel size DataUtil.sp2px returns for T_LENGTH; the same width is then applied
		// to both titles and the indicator so the indicator covers exactly one title.
		mWidth = 2* DataUtil.sp2px(T_LENGTH);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) 
				titleOne.getLayoutParams();
		params.width = mWidth;
		titleOne.setLayoutParams(params);
		
		params = (RelativeLayout.LayoutParams) titleTwo.getLayoutParams();
		params.width = mWidth;
		titleTwo.setLayoutParams(params);
		
		params = (RelativeLayout.LayoutParams) mBackView.getLayoutParams();
		params.width = mWidth;
		mBackView.setLayoutParams(params);
	}

}
