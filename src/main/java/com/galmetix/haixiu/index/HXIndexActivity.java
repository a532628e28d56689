/*
 * Main screen: a five-tab host whose tabs are home, discover, publish, messages and profile.
 * Deep-link intents, back-key presses and login or logout events all select tabs. The IM and
 * profile tabs need a logged-in user; otherwise their click opens login with a request code. Login
 * success later echoes that code, so the user lands on the tab they asked for. The activity
 * registers on the event bus in onCreate and unregisters in onDestroy. A red dot on the IM tab
 * shows unread messages: an incoming-message event sets it, and onResume recomputes it from the
 * stored rooms.
 */
package com.galmetix.haixiu.index;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.event.HXEventUtils;
import com.galmetix.haixiu.imclient.imlib.controller.ChatManager;
import com.galmetix.haixiu.imclient.imlib.event.ImTypeMessageEvent;
import com.galmetix.haixiu.imclient.imlib.model.Room;
import com.galmetix.haixiu.imclient.service.CacheService;
import com.galmetix.haixiu.index.fragment.HXContactFragment;
import com.galmetix.haixiu.index.fragment.HXDiscoverFragment;
import com.galmetix.haixiu.index.fragment.HXIndexFragment;
import com.galmetix.haixiu.index.fragment.HXMineFragment;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hxapi.HXPreferenceManager;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class HXIndexActivity extends HXBaseAct {
	FragmentTabHost mTabHost;
	private static final String INDEX_TAG = "index";
	private static final String DISCOVER_TAG = "discover";
	private static final String PUBLISH_TAG = "publish";
	private static final String IM_TAG = "im";
	private static final String PROFILE_TAG = "profile";
	private int mTabHostBottom = 0;
	private int mActionBarHeight = 0;
	HXToast mToast;
	long mLastClick;
	private View mImUnread;
	/**
	 * Milliseconds within which a second back press on the home tab leaves the app.
	 */
	static final long BACK_DOUBLE_CLICK_INTERVAL = 2500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_layout);
		initView(savedInstanceState);
		// Tabs must exist before handleIntent runs, because a deep link selects a tab by tag.
		initTabs();
		HXEvent.getBus().register(this);
		handleIntent(getIntent());
		//获取初始化配置信息
		requestInitConfig();

		// For a logged-in user, the chat client is opened here with a callback that ignores the
		// result.
		if (HXUserManager.getInstance(this).isLogin()) {
			CacheService.registerUser(HXUserManager.getInstance(this).getUserData());
			final ChatManager chatManager = ChatManager.getInstance();
			chatManager.setupManagerWithUserId(HXUserManager.getInstance(this).getUid());
			chatManager.openClient(new AVIMClientCallback() {
				@Override
				public void done(AVIMClient avimClient, AVIMException e) {
				}
			});
		}
	}

	private void requestInitConfig() {
		InitConfig.getInstance().getInitConfig(null);
	}

	private void initView(Bundle savedInstanceState) {

		mTabHost = (FragmentTabHost) findViewById(R.id.index_ly);
		// Measures the screen height left below the tab host once layout is done. For example, a
		// 1920-pixel screen with the tab host bottom at 1776 stores 144 under "actionbarheight".
		mTabHost.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {
						mTabHostBottom = mTabHost.getBottom();
						mActionBarHeight = ScreenUtils.instance(HXIndexActivity.this).getScreenHeight()
								- mTabHostBottom;
						HXPreferenceManager.instance().setInt("actionbarheight", mActionBarHeight);
						// The listener is removed after its first run, so the height is measured
						// only once.
						removeGlobalLayoutListener(this);
					}
				});
		mTabHost.setup(this, getFragmentManager(), R.id.realtabcontent);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
		// removeOnGlobalLayoutListener exists only from API 16; older devices need the deprecated
		// name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mTabHost.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		} else {
			mTabHost.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		}
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			String host = data.getHost();
			// The push and open hosts carry a URL-encoded target in the "url" query parameter,
			// which is decoded and opened as an in-app URI. Every other host only switches tabs.
			if ("push".equals(host) || "open".equals(host)) {
				String url = data.getQueryParameter("url");
				url = Uri.decode(url);
				HX2Uri.toUriAct(this, url);
			} else if ("index".equals(host)) {
				mTabHost.setCurrentTabByTag(INDEX_TAG);
			} else if ("discover".equals(host)) {
				mTabHost.setCurrentTabByTag(DISCOVER_TAG);
			} else if ("im".equals(host)) {
				// Deep links to the IM or profile tab are ignored when no user is logged in.
				if (HXUserManager.getInstance(this).isLogin()) {
					mTabHost.setCurrentTabByTag(IM_TAG);
				}
			} else if ("profile".equals(host)) {
				if (HXUserManager.getInstance(this).isLogin()) {
					mTabHost.setCurrentTabByTag(PROFILE_TAG);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HXEvent.getBus().unregister(this);
	}

	private void initTabs() {
		addTab(INDEX_TAG, R.drawable.index_home_icon, HXIndexFragment.class, null);
		addTab(DISCOVER_TAG, R.drawable.index_discover_icon, HXDiscoverFragment.class, null);
		// The publish tab registers the home fragment class, but its click opens the image picker,
		// so clicking it never selects the tab.
		addTab(PUBLISH_TAG, R.drawable.index_publish_icon, HXIndexFragment.class, null);
		addTab(IM_TAG, R.drawable.index_im_icon, HXContactFragment.class, null);
		addTab(PROFILE_TAG, R.drawable.index_profile_icon, HXMineFragment.class, null);
	}

	/**
	 * Builds a tab indicator from a layout and attaches a click handler chosen by tag.
	 * FragmentTabHost uses the tab tag as the fragment tag, which lets findFragmentByTag find a
	 * tab's fragment.
	 */
	private void addTab(String tag, int icon, Class clazz, Bundle args) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		View indicatorView = LayoutInflater.from(this).inflate(R.layout.index_indicator, null);
		ImageView iconView = (ImageView) indicatorView.findViewById(R.id.indicator_icon);
		iconView.setImageResource(icon);
		tabSpec.setIndicator(indicatorView);
		mTabHost.addTab(tabSpec, clazz, args);
		if (INDEX_TAG.equals(tag)) {
			indicatorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the already-selected home tab scrolls its fragment to the top or
					// refreshes it instead of reselecting the tab.
					if (INDEX_TAG.equals(mTabHost.getCurrentTabTag())) {
						HXIndexFragment indexFragment = (HXIndexFragment) getFragmentManager()
								.findFragmentByTag(INDEX_TAG);
						if (indexFragment != null) {
							indexFragment.toTopOrRefresh();
						}
					} else {
						mTabHost.setCurrentTabByTag(INDEX_TAG);
					}
				}
			});
		} else if (DISCOVER_TAG.equals(tag)) {
			indicatorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DISCOVER_TAG.equals(mTabHost.getCurrentTabTag())) {
						HXDiscoverFragment discoverFragment = (HXDiscoverFragment) getFragmentManager()
								.findFragmentByTag(DISCOVER_TAG);
						if (discoverFragment != null) {
							discoverFragment.toTopOrRefresh();
						}
					} else {
						mTabHost.setCurrentTabByTag(DISCOVER_TAG);
					}
				}
			});
		} else if (tag.equals(PUBLISH_TAG)) {
			iconView.setVisibility(View.GONE);
			FrameLayout publishView = (FrameLayout) indicatorView.findViewById(R.id.indicator_publish);
			publishView.setVisibility(View.VISIBLE);
			publishView.setBackgroundResource(icon);
			indicatorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HX2Uri.toUriAct(HXIndexActivity.this, "haixiu://imagepicker");
				}
			});
		} else if (IM_TAG.equals(tag)) {
			indicatorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logged-out users go to login with TAB_IM, which onEvent later reads back to
					// switch to this tab.
					if (HXUserManager.getInstance(HXIndexActivity.this).isLogin()) {
						mTabHost.setCurrentTabByTag(IM_TAG);
					} else {
						HX2Uri.toUriAct(HXIndexActivity.this, "haixiu://login?key_login_request_code="
								+ HXEventUtils.LOGIN_REQ_CODE.TAB_IM);
					}
				}
			});
			// Kept so updateUnread and the message event can show or hide the unread dot.
			mImUnread = indicatorView.findViewById(R.id.indicator_unread);
		} else if (PROFILE_TAG.equals(tag)) {
			indicatorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (HXUserManager.getInstance(HXIndexActivity.this).isLogin()) {
						if (PROFILE_TAG.equals(mTabHost.getCurrentTabTag())) {
							HXMineFragment mineFragment = (HXMineFragment) getFragmentManager()
									.findFragmentByTag(PROFILE_TAG);
						} else {
							mTabHost.setCurrentTabByTag(PROFILE_TAG);
						}
					} else {
						HX2Uri.toUriAct(HXIndexActivity.this, "haixiu://login?key_login_request_code="
								+ HXEventUtils.LOGIN_REQ_CODE.TAB_MINE);
					}

				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only to the fragment of the currently selected tab.
		Fragment fragment = getFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on any other tab returns to the home tab first.
			if (!mTabHost.getCurrentTabTag().equals(INDEX_TAG)) {
				mTabHost.setCurrentTabByTag(INDEX_TAG);
				ret = true;
			} else {
				long now = System.currentTimeMillis();
				// Example: with mLastClick at 10000, a press at 11000 is 1000 ms later, under
				// 2500, so the app goes to the background. A press at 13000 is 3000 ms later, so
				// it only shows the toast again and resets the timer.
				if (now - mLastClick >= BACK_DOUBLE_CLICK_INTERVAL) {
					mToast = HXToast.makeText(this, getString(R.string.exit_confirm), Toast.LENGTH_LONG);
					mToast.show();
					mLastClick = now;
					ret = true;
				} else {
					if (mToast != null) {
						mToast.cancel();
					}
					// The task is sent to the background rather than finished, so the activity
					// keeps its state.
					moveTaskToBack(true);
					ret = true;
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Subscribe
	public void onEvent(Intent intent) {
		if (intent == null) {
			return;
		}
		if ("hx_login_success".equals(intent.getAction())) {

			// The request code comes from the login link built in addTab; -1 or any other value
			// leaves the tab unchanged.
			int requestCode = intent.getIntExtra("key_login_request_code", -1);
			if (requestCode == HXEventUtils.LOGIN_REQ_CODE.TAB_IM) {
				mTabHost.setCurrentTabByTag(IM_TAG);
			} else if (requestCode == HXEventUtils.LOGIN_REQ_CODE.TAB_MINE) {
				mTabHost.setCurrentTabByTag(PROFILE_TAG);
			}
		} else if ("hx_logout_success".equals(intent.getAction())) {
			// After logout, a selected IM or profile tab is replaced by the home tab, since both
			// need a logged-in user.
			if (mTabHost.getCurrentTabTag().equals(IM_TAG) || mTabHost.getCurrentTabTag().equals(PROFILE_TAG)) {
				mTabHost.setCurrentTabByTag(INDEX_TAG);
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is not called, so no state is saved
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUnread();
	}

	@Subscribe
	public void onEvent(ImTypeMessageEvent event) {
		// The dot is shown only when a user is logged in and mStatus equals STATUS_ONRESUME;
		// onResume recounts it anyway.
		if (HXUserManager.getInstance(this).isLogin() && mStatus == STATUS_ONRESUME) {
			mImUnread.setVisibility(View.VISIBLE);
		}

	}

	private void updateUnread() {
		// Without a rooms table, such as before the chat manager has been set up, the dot is
		// hidden.
		if (ChatManager.getInstance().getRoomsTable() == null) {
			mImUnread.setVisibility(View.GONE);
			return;
		}
		List<Room> roomList = ChatManager.getInstance().getRoomsTable().selectRooms();
		int unreadCount = 0;
		// Sums unread counts over all rooms, and a null room list counts as zero. For example,
		// rooms with 0, 2 and 1 unread give 3, which shows the dot.
		for (int i = 0; roomList != null && i < roomList.size(); i++) {
			unreadCount += roomList.get(i).getUnreadCount();
		}
		if (unreadCount > 0) {
			mImUnread.setVisibility(View.VISIBLE);
		} else {
			mImUnread.setVisibility(View.GONE);
		}
	}
}
