/*
 * Shared intent keys, the request code and the storage folders used by the publish flow.
 */
package com.galmetix.haixiu.publish;

import android.os.Environment;

public class PublishConst {
	// 贴纸
	public static final String STICKER_PICKER_STICKER_DATA_FLAG = "sticker_data_picked";
	/**
	 * Identifies the sticker picker's result in onActivityResult. The folder paths below are fixed
	 * once, when the class loads.
	 */
	public static final int STICKER_PICKER_REQUEST_CODE = 0x101;

	// 图片存放的地方
	public static final String IMAGE_MIXED_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galmetix/photo/mixed/";

	// 图片存放的地方
	public static final String IMAGE_MIDDLE_STATE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galmetix/photo/middleState/";
}
