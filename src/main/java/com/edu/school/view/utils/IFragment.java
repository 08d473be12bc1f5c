/*
 * Pause and resume callbacks that fragments implement for their host.
 */
package com.edu.school.view.utils;

/**
 * 这个接口为Fragment提供共有的方法
 * 
 */
public interface IFragment {
	public void onPauseFragment();

	public void onResumeFragment();
	
}
