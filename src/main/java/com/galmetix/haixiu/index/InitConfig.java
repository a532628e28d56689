/*
 * Fetches the app's startup configuration from the server, keeps it in memory and saves it as JSON
 * in preferences. getData can then serve it before a fetch has finished or after a restart. It is
 * a lazily created singleton with a private constructor, shared across the app.
 */
package com.galmetix.haixiu.index;

import com.galmetix.haixiu.index.data.InitConfigData;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.HXPreferenceManager;
import com.galmetix.hxapi.UICallback;

public class InitConfig {

	public static final String INIT_CONFIG = "https://www.app-host.example/app/shy/util/config/v1/init";
	private static final String KEY_INIT_CONFIG = "key_init_config";

	private static InitConfig sInitConfig = null;

	public static InitConfig getInstance() {
		if (sInitConfig == null) {
			sInitConfig = new InitConfig();
		}
		return sInitConfig;
	}

	private InitConfig() {
	}

	/**
	 * The callback may be null, as in the main activity, in which case only caching happens.
	 */
	public void getInitConfig(final InitConfigCallback callback) {
		HXApi.getInstance().get(INIT_CONFIG, null, InitConfigData.class, new UICallback<InitConfigData>() {
			@Override
			public void onSuccess(InitConfigData response) {
				mData = response;
				String json = null;
				try {
					// If serialization throws, json stays null and the previously saved preference
					// is left unchanged.
					json = HXApi.getInstance().getGson().toJson(response);
				} catch (Exception e) {
				}

				if (json != null) {
					HXPreferenceManager.instance().setString(KEY_INIT_CONFIG, json);
				}
				if (callback != null) {
					callback.onSuccess(response);
				}
			}

			@Override
			public void onFailed(int errorCode, String msg) {
				if (callback != null) {
					callback.onFailed(errorCode, msg);
				}
			}
		});
	}

	/**
	 * Lookup order is memory, then the saved JSON, then a fresh empty InitConfigData. The result
	 * is therefore never null, and a parse failure falls through to the empty object.
	 */
	public InitConfigData getData() {
		if (mData == null) {
			try {
				mData = HXApi.getInstance().getGson().fromJson(HXPreferenceManager.instance().getString
						(KEY_INIT_CONFIG), InitConfigData.class);
			} catch (Exception e) {

			}

		}
		return mData == null ? new InitConfigData() : mData;
	}

	private InitConfigData mData;

	public interface InitConfigCallback {
		void onSuccess(InitConfigData response);

		void onFailed(int errorCode, String errorMsg);
	}
}
