/*
 * Callbacks that a pull-to-refresh header implements for each refresh state and for pull progress.
 */
package com.galmetix.haixiu.pulltorefresh;

public interface ILoadingLayout {
	public void pullToRefresh();
	public void releaseToRefresh();
	public void refreshing();
	public void normal();
	/**
	 * 更新进度
	 */
	public void updateLevel(float scale);
}
