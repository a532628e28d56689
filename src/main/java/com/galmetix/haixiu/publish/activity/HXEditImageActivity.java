/*
 * Lets the user edit one image, passed by path in the launching intent, on a Stage view with three
 * tabs: stickers, mosaic painting and filters. It returns the original and edited paths as a
 * PublishItemData result. selectItem switches tabs by first baking the leaving tab's work into the
 * stage image and then putting the stage into the new tab's mode. Stage edits raise
 * mIsPhotoModified, which decides whether complete writes a new file on a worker thread, and
 * mInSave blocks finish while that runs. Stickers come back from a picker activity, and
 * middle-state images are deleted when the activity is destroyed.
 */
package com.galmetix.haixiu.publish.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.publish.PublishConst;
import com.galmetix.haixiu.publish.data.EditedImageData;
import com.galmetix.haixiu.publish.data.ImageData;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.publish.data.StickerData;
import com.galmetix.haixiu.publish.view.FilterSeekbar;
import com.galmetix.haixiu.publish.view.FilterSelectView;
import com.galmetix.haixiu.publish.view.Stage;
import com.galmetix.haixiu.view.HXToast;

import java.io.File;

public class HXEditImageActivity extends HXBaseAct implements View.OnClickListener, Stage.OnStageClickListener {

	// 待编辑图片的路径
	public static final String KEY_EDIT_IMAGE_PATH = "key_edit_image_path";

	// 结束编辑后返回编辑完的图片
	public static final String KEY_EDITED_IMAGE_DATA = "key_edited_image_data";

	// 当前操作类型
	enum State {
		/**
		 * NONE is the resting state; a stage click resets to it only from STICKER or NONE.
		 */
		STICKER, FILTER, MOSAIC, NONE
	}

	// 当前编辑状态
	protected State mEditState = State.NONE;

	/**
	 * Replaced by recreateStage; every tab reads its bitmaps from the current instance.
	 */
	protected Stage mStage;

	// 初始化图片以及一些配置
	protected ImageData mImageData;

	// 照片是否经过编辑了
	protected boolean mIsPhotoModified;

	// 照片是否在保存中
	protected boolean mInSave;

	private FrameLayout mContainer;

	private FilterSelectView mFilterSelectView;

	/**
	 * Hosts the filter choices; it starts hidden and is driven by mFilterSelectView.
	 */
	private RecyclerView mFilterSelect;

	private FilterSeekbar mSeekBar;

	private TextView mStickerBtn;

	private TextView mMosaicBtn;

	private TextView mFilterBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_image_ly);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.complete_btn).setOnClickListener(this);

		mContainer = (FrameLayout) findViewById(R.id.image_edit_container);
		mFilterSelect = (RecyclerView) findViewById(R.id.recyclerview);
		mFilterSelect.setVisibility(View.GONE);
		mSeekBar = (FilterSeekbar) findViewById(R.id.seek_bar);
		mSeekBar.setVisibility(View.GONE);
		// The bar stays hidden until the mosaic tab is chosen.
		mSeekBar.setPercentage(50);

		mStickerBtn = (TextView) findViewById(R.id.sticker);
		mStickerBtn.setOnClickListener(this);
		mMosaicBtn = (TextView) findViewById(R.id.mosaic);
		mMosaicBtn.setOnClickListener(this);
		mFilterBtn = (TextView) findViewById(R.id.filter);
		mFilterBtn.setOnClickListener(this);

		mSeekBar.setOnCursorMoveListener(new FilterSeekbar.OnCursorMoveListener() {

			@Override
			public void onCursorMove(int percentage) {
				// Turns the cursor position into a paint size ratio; for example, a cursor at 50
				// gives 0.5.
				mStage.setPaintSizeRatio(percentage / 100f);

			}
		});

		// A missing path extra leaves imagePathOriginal null, and the record is still built.
		EditedImageData editedImageData = new EditedImageData();
		editedImageData.imagePathOriginal = getIntent().getStringExtra(KEY_EDIT_IMAGE_PATH);
		mImageData = new ImageData(editedImageData);
		// Must run before selectItem, because it creates mStage and selectItem uses the stage at
		// once.
		updateStage(new IStageUpdateListener() {

			@Override
			public void onUpdated() {

			}
		});
		// mCurrentTab starts at 0, so this first call also runs the sticker leave step, disabling
		// sticker edit before enabling it again.
		selectItem(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn: {
			quitConfirm();
		}
			break;
		case R.id.complete_btn: {
			complete();
		}
			break;
		case R.id.sticker: {
			selectItem(0);
			// Each tap on the sticker tab also opens the picker, and the chosen sticker returns
			// through onActivityResult.
			toStickerShop();
		}
			break;
		case R.id.mosaic: {
			selectItem(1);
		}
			break;
		case R.id.filter: {
			selectItem(2);
		}
			break;
		}
	}

	// 当前选中的二级菜单
	private int mCurrentTab;

	/**
	 * Works in two steps. First it bakes the leaving tab's work into the stage image, then it sets
	 * the button icons, the state and the stage mode for the new tab. For example, going from
	 * mosaic (1) to filter (2) sets the painted bitmap as the image and hides the seek bar, then
	 * shows the filter choices over the currently rendered bitmap. Picking the tab that is already
	 * open runs both steps as well.
	 */
	private void selectItem(int pos) {
		// 上一个修改的状态
		if (mCurrentTab == 0) {
			mStage.disableStickersEdit();
		} else if (mCurrentTab == 1) {
			mStage.setImage(mStage.getPaintedBitmap());
			mSeekBar.setVisibility(View.GONE);
		} else if (mCurrentTab == 2) {
			// Keeps the rendered, filtered look as the new base image before the filter choices
			// are hidden.
			mStage.setImage(mStage.getGLSurfaceView().getBitmap());
			mStage.setFilter(-1);
			initFilterSelectView();
			mFilterSelectView.hide();
		}

		if (pos == 0) {
			mStickerBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_sticker_icon_pink, 0, 0);
			mStickerBtn.setSelected(true);

			mMosaicBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_mosaic_icon_white, 0, 0);
			mMosaicBtn.setSelected(false);

			mFilterBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_filter_icon_white, 0, 0);
			mFilterBtn.setSelected(false);
			changeEditState(State.STICKER);
			// 贴纸操作
			mStage.enableStickersEdit();
			mStage.normalMode();
		} else if (pos == 1) {
			mStickerBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_sticker_icon_white, 0, 0);
			mStickerBtn.setSelected(false);

			mMosaicBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_mosaic_icon_pink, 0, 0);
			mMosaicBtn.setSelected(true);

			mFilterBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_filter_icon_white, 0, 0);
			mFilterBtn.setSelected(false);
			changeEditState(State.MOSAIC);
			mSeekBar.setVisibility(View.VISIBLE);
			// Painting starts from the currently rendered bitmap, so edits from earlier tabs stay
			// under the mosaic.
			mStage.setPaintedBitmap(mStage.getGLSurfaceView().getBitmap());
			mStage.paintMode();
		} else if (pos == 2) {
			mStickerBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_sticker_icon_white, 0, 0);
			mStickerBtn.setSelected(false);

			mMosaicBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_mosaic_icon_white, 0, 0);
			mMosaicBtn.setSelected(false);

			mFilterBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_image_filter_icon_pink, 0, 0);
			mFilterBtn.setSelected(true);
			changeEditState(State.FILTER);
			initFilterSelectView();
			mFilterSelectView.show(mStage.getGLSurfaceView().getBitmap());
			mStage.normalMode();
		}
		mCurrentTab = pos;
	}

	/**
	 * Creates the filter view only once. The delegate reads mStage on each call, so it follows a
	 * recreated stage, and it hands out the original file path for filtering.
	 */
	private void initFilterSelectView() {
		if (mFilterSelectView == null) {
			mFilterSelectView = new FilterSelectView(this, new FilterSelectView.IStageDelegator() {
				@Override
				public Stage getStage() {
					return mStage;
				}

				@Override
				public String getImagePathToFilter() {
					return mImageData.getOrigImagePath();
				}
			}, mFilterSelect);
		}
	}

	protected void complete() {
		// The bitmap is taken here on the UI thread, before the worker starts.
		final Bitmap bitmap = mStage.getGLSurfaceView().getBitmap();
		if (mImageData != null) {
			// 开始保存数据
			startSave();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// 保存图片信息
					final ImageData imageData = mImageData;

					// An unmodified photo writes no file, and the result reuses the record's
					// existing paths.
					if (mIsPhotoModified) {
						// 主要保存目前图片的修改状态
						String path = null;
						boolean saved = false;
						try {
							// An exception here is swallowed and treated like an empty path, so
							// both cases end in the failure branch.
							path = mStage.saveSync(PublishConst.IMAGE_MIXED_FOLDER_PATH, bitmap);
							// A save that wrote nothing (storage full, folder not writable) gives no path.
							saved = !TextUtils.isEmpty(path);
						} catch (Exception e) {
						}
						// On failure mInSave is cleared and a toast is shown, while the activity
						// stays open with the edits.
						if (!saved) {
							// Not saved: the editor stays open with the edits and says so.
							endSave(false);
							return;
						}
						if (saved) {
							// Stores the new file path in the edited record before the result
							// reads it.
							imageData.mEditedImage.imagePathEdited = path;
							imageData.update(imageData.mEditedImage);
							if (!TextUtils.isEmpty(path)) {
								imageData.setEditedImageWithAllPath(path);
							}
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On the UI thread endSave runs at once and clears mInSave before
							// finish below; if the flag were still set, finish would be ignored.
							endSave(true);
							// 返回编辑结果
							final PublishItemData itemData = new PublishItemData();
							itemData.type = PublishItemData.TYPE_IMAGE;
							itemData.originImagePath = imageData.mEditedImage.imagePathOriginal;
							itemData.editImagePath = imageData.mEditedImage.imagePathEdited;
							Intent intent = new Intent();
							intent.putExtra(KEY_EDITED_IMAGE_DATA, itemData);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				}
			}).start();
		}

	}

	/**
	 * Called only after the stage builds successfully; a failed build just hides the progress.
	 */
	private interface IStageUpdateListener {
		public void onUpdated();
	}

	private void toStickerShop() {
		Intent intent = new Intent();
		intent.setClass(this, HXStickerListActivity.class);
		startActivityForResult(intent, PublishConst.STICKER_PICKER_REQUEST_CODE);
	}

	@Override
	public void onResume() {
		mStage.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mStage.onPause();
		super.onPause();
	}

	// 清除所有中间态图片
	private void clearAllMiddleStateImg() {
		// Removes only the direct children of the middle-state folder, off the UI thread. A
		// subfolder that still holds files is left in place, since File.delete refuses non-empty
		// folders.
		new Thread(new Runnable() {
			@Override
			public void run() {

				File file = new File(PublishConst.IMAGE_MIDDLE_STATE_PATH);
				if (file.exists()) {// 判断文件是否存在
					if (file.isDirectory()) {// 判断是否是文件夹
						File[] files = file.listFiles();
						if (files != null) {
							for (int i = 0; i < files.length; i++) {// 循环判断里面的东西
								if (files[i] != null) {
									files[i].delete();// 删除子文件或者文件夹
								}
							}
						}
					}
				}
			}
		}).start();

	}

	protected void resetEditState() {
		changeEditState(State.NONE);
	}

	@Override
	public void onStageClick(Stage stage, float downX, float downY) {
		// Clicks made during mosaic or filter editing leave the state alone.
		if (mEditState == State.STICKER || mEditState == State.NONE) {
			// 贴纸体系
			resetEditState();
		}
	}

	/**
	 * Each change, even to the same state, also clears the stage's sprite edit state.
	 */
	private void changeEditState(State select) {
		mEditState = select;
		// 所有状态恢复到正常态
		mStage.clearSpiritEditState();
	}

	/**
	 * complete calls this on the UI thread, so the flag is set before the worker starts.
	 */
	protected void startSave() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 开始保存文件
				mInSave = true;
				showProgress();
			}
		});
	}

	/**
	 * May be called from the worker thread, because the UI work is posted to the main thread.
	 */
	protected void endSave(final boolean isSuccess) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
				mInSave = false;
				if (!isSuccess) {
					saveFailed();
				}
			}
		});
	}

	private void saveFailed() {
		// Shown for every failed save, whatever the cause.
		HXToast.makeText(this, "存储空间不足，保存失败！", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes, cancelled picks and results without data.
		if (requestCode == PublishConst.STICKER_PICKER_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			StickerData stickerData = data.getParcelableExtra(PublishConst.STICKER_PICKER_STICKER_DATA_FLAG);
			mStage.addSticker(stickerData, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// While saving, finish does nothing, so neither back nor the quit dialog can close the
		// editor mid-save.
		if (!mInSave) {
			super.finish();
		}
	}

	@Override
	public void onDestroy() {
		// Middle-state images are removed on every destroy, including after a completed edit.
		clearAllMiddleStateImg();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the quit dialog instead of closing directly, and the event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing when mImageData is null. Otherwise it builds a fresh stage from the edited
	 * record and the middle-state image, showing progress until the build reports back.
	 */
	private void updateStage(final IStageUpdateListener listener) {
		if (mImageData != null) {
			recreateStage();
			final ImageData imageData = mImageData;
			final EditedImageData imageInfo = imageData.mEditedImage;
			mStage.setBackgroundColor(Color.parseColor("#333333"));

			showProgress();
			mStage.build(imageInfo, new Stage.OnBuildListener() {

				@Override
				public void onBuildSuccess() {
					hideProgress();
					if (listener != null) {
						listener.onUpdated();
					}

				}

				@Override
				public void onBuildFaild() {
					hideProgress();
				}
			}, imageData.getMiddleStateImg());

			// Routes stage clicks to onStageClick.
			mStage.setOnStageClickListener(this);
		}
	}

	/**
	 * Swaps in a new stage at child index 0, beneath the container's other children. It also
	 * resets mIsPhotoModified, so only edits on this stage count.
	 */
	private void recreateStage() {
		mContainer.removeView(mStage);
		mStage = new Stage(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		mContainer.addView(mStage, 0, layoutParams);
		mStage.setOnStageEditListener(new Stage.OnStageEditListener() {
			@Override
			public void onStageEdit() {
				mIsPhotoModified = true;
			}
		});
		mStage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves touch handling to the stage itself.
				return false;
			}
		});
		mIsPhotoModified = false;

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Confirm tries to finish, which is still blocked while a save runs; cancel only dismisses the
	 * dialog.
	 */
	protected void quitConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.publish_quit_confirm_msg));
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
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
}
