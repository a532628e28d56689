/*
 * Runs a settings screen whose rows open other screens by URI, confirm logout, and show and clear
 * a cache folder's size. onCreate gives each row its title and click listener, then starts a
 * background walk that sums the folder's file sizes into the clear-cache row's description. A tap
 * on that row starts a second background task that deletes the folder's contents; success writes
 * "0.0M", and failure reruns the size walk. Both tasks are kept in fields so a restart or
 * onDestroy can cancel them, and the activity listens on the event bus between onCreate and
 * onDestroy.
 */
package com.galmetix.haixiu.profile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;

public class HXSettingActivity extends HXBaseAct implements View.OnClickListener {

	/**
	 * Null until the first walk starts; kept so a new walk or onDestroy can cancel the running
	 * one.
	 */
	private CalcCacheSizeTask mCalcCacheSizeTask = null;
	private DeleteCacheTask mDeleteCacheTask = null;
	/**
	 * Description view of the clear-cache row, written on the UI thread by both tasks'
	 * onPostExecute.
	 */
	private TextView mCacheSizeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HXEvent.getBus().register(this);
		// The layout must be set before any findViewById below, or each lookup returns null.
		setContentView(R.layout.setting_ly);
		RelativeLayout setProfile = (RelativeLayout) findViewById(R.id.set_profile);
		setProfile.setOnClickListener(this);
		TextView setProfileText = (TextView) setProfile.findViewById(R.id.title);
		setProfileText.setText(R.string.setting_set_profile);
		RelativeLayout syncToDouban = (RelativeLayout) findViewById(R.id.sync_to_douban);
		syncToDouban.setOnClickListener(this);
		// 隐藏同步功能
		syncToDouban.setVisibility(View.GONE);
		// The hidden row still gets its title and listener, but onClick has no case for its id, so
		// a tap would do nothing.
		TextView syncToDoubanText = (TextView) syncToDouban.findViewById(R.id.title);
		syncToDoubanText.setText(R.string.setting_sync_to_douban);
		RelativeLayout askQuestion = (RelativeLayout) findViewById(R.id.problem);
		askQuestion.setOnClickListener(this);
		TextView askQuestionText = (TextView) askQuestion.findViewById(R.id.title);
		askQuestionText.setText(R.string.setting_problem);
		RelativeLayout sendFeedback = (RelativeLayout) findViewById(R.id.callback);
		sendFeedback.setOnClickListener(this);
		TextView sendFeedbackText = (TextView) sendFeedback.findViewById(R.id.title);
		sendFeedbackText.setText(R.string.setting_callback);
		RelativeLayout clearCache = (RelativeLayout) findViewById(R.id.clear_cache);
		clearCache.setOnClickListener(this);
		TextView clearCacheText = (TextView) clearCache.findViewById(R.id.title);
		clearCacheText.setText(R.string.setting_clear);
		RelativeLayout about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(this);
		TextView aboutText = (TextView) about.findViewById(R.id.title);
		aboutText.setText(R.string.setting_about);
		RelativeLayout logoutLy = (RelativeLayout) findViewById(R.id.logout);
		logoutLy.setOnClickListener(this);
		TextView logoutText = (TextView) logoutLy.findViewById(R.id.title);
		logoutText.setText(R.string.setting_logout);
		findViewById(R.id.back_btn).setOnClickListener(this);

		// Looked up before the walk starts, because the walk's onPostExecute writes to it.
		mCacheSizeText = (TextView) clearCache.findViewById(R.id.desc);
		doCalcCacheSizeTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HXEvent.getBus().unregister(this);
		// A cache walk still running would update this screen after it is gone.
		if (mCalcCacheSizeTask != null) {
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no view
			// is touched after destruction.
			mCalcCacheSizeTask.cancel(true);
		}
		if (mDeleteCacheTask != null) {
			mDeleteCacheTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		case R.id.set_profile:
			HX2Uri.toUriAct(this, "haixiu://profilesetting");
			break;
		case R.id.problem:
			HX2Uri.toUriAct(this, "http://www.sample-site.example/user/help");
			break;
		case R.id.callback:
			HX2Uri.toUriAct(this, "haixiu://callback");
			break;
		case R.id.clear_cache:
			doDeleteCacheTask();
			break;
		case R.id.about:
			HX2Uri.toUriAct(this, "haixiu://about");
			break;
		case R.id.logout:
			checkLogoutDialog();
			break;
		}

	}

	/**
	 * Logout is only requested here; the screen closes later in onEvent, when an intent with the
	 * logout-success action arrives on the bus.
	 */
	private void checkLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HXUserManager.getInstance(HXSettingActivity.this).logout();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	@Subscribe
	public void onEvent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Calling equals on the constant keeps an intent with a null action from throwing.
			if ("hx_logout_success".equals(action)) {
				finish();
			}
		}
	}

	private File getImageCacheDir() {
		// Both tasks use this path; it is built fresh on each call and never created, so each task
		// checks exists first.
		return new File(getApplicationContext().getCacheDir(), "picasso-cache");
	}

	private class CalcCacheSizeTask extends AsyncTask<File, Void, Long> {
		@Override
		protected Long doInBackground(File... params) {
			long cacheSize = 0;
			// A missing folder or a null argument leaves the size at 0, which shows as "0.0M".
			File file = params[0];
			try {
				if (file != null && file.exists()) {
					cacheSize = getContentsLength(file);
				}
			} catch (final IOException e) {
			}
			return cacheSize;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// MEGA is a float, so the division keeps fractions: 1,572,864 bytes / 1,048,576 = 1.5,
			// shown as the has_used text plus "1.5M".
			float MEGA = 1024 * 1024;
			float size = result.longValue() / MEGA;
			String sizeTxt = getResources().getString(R.string.has_used) + String.format("%.1f", size) + "M";
			mCacheSizeText.setText(sizeTxt);
		}

		/**
		 * Sums file lengths depth first; listFiles returns null for an unreadable folder or a
		 * plain file, which adds 0.
		 */
		private long getContentsLength(final File dir) throws IOException {
			long size = 0L;
			final File[] files = dir.listFiles();
			if (files != null && files.length != 0) {
				for (final File file : files) {
					// Checked per entry so a cancel stops the walk soon; the partial sum is then
					// returned, but onPostExecute does not run.
					if (isCancelled()) {
						Log.d("SettingsActivity", "cancel task on get content length, temp length = " + size);
						break;
					}
					if (file.isFile()) {
						size += file.length();
					} else {
						size += getContentsLength(file);
					}
				}
			}
			return size;
		}
	}

	private void doCalcCacheSizeTask() {
		if (mCalcCacheSizeTask != null) {
			// A still-running earlier walk is stopped so two walks never write the label in turn.
			mCalcCacheSizeTask.cancel(true);
			mCalcCacheSizeTask = null;
		}
		File cache = getImageCacheDir();
		mCalcCacheSizeTask = new CalcCacheSizeTask();
		mCalcCacheSizeTask.execute(cache);
	}

	private class DeleteCacheTask extends AsyncTask<File, Void, Boolean> {
		@Override
		protected Boolean doInBackground(File... params) {
			boolean success = true;
			File file = params[0];
			try {
				if (file != null && file.exists()) {
					// Only the folder's contents are removed; the folder itself stays.
					deleteContents(file);
				}
			} catch (final IOException e) {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A clear that failed says so and shows the size that is left.
			if (!result) {
				HXToast.makeText(HXSettingActivity.this, R.string.clear_failed, Toast.LENGTH_LONG).show();
				doCalcCacheSizeTask();
				return;
			}
			// 更新缓存大小显示为0
			mCacheSizeText.setText("0.0M");
			HXToast.makeText(HXSettingActivity.this, R.string.clear_success, Toast.LENGTH_LONG).show();
		}

		private void deleteContents(final File dir) throws IOException {
			final File[] files = dir.listFiles();
			// An unreadable folder counts as a failure, so the toast reports the clear as failed.
			if (files == null) {
				throw new IOException("not a readable directory: " + dir);
			}
			for (final File file : files) {
				// A cancelled delete leaves the rest in place without an exception, but the result
				// is never shown because onPostExecute is skipped.
				if (isCancelled()) {
					Log.d("SettingsActivity", "cancel task on delete contents");
					break;
				}
				// A folder is emptied first, because File.delete fails on a folder that still
				// holds entries.
				if (file.isDirectory()) {
					deleteContents(file);
				}
				// The first entry that can't be deleted stops the whole clear.
				if (!file.delete()) {
					throw new IOException("failed to delete file: " + file);
				}
			}
		}
	}

	private void doDeleteCacheTask() {
		if (mDeleteCacheTask != null) {
			// A second tap cancels the running clear and starts over on what is left.
			mDeleteCacheTask.cancel(true);
			mDeleteCacheTask = null;
		}
		File cache = getImageCacheDir();
		mDeleteCacheTask = new DeleteCacheTask();
		mDeleteCacheTask.execute(cache);
	}
}
