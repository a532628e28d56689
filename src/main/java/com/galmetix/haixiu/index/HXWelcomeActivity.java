package com.galmetix.haixiu.index;

import android.content.Intent;
import android.os.Bundle;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;

public class HXWelcomeActivity extends HXBaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_ly);

		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Left with back before the delay ran out: the index is not opened.
				if (isFinishing()) {
					return;
				}
				Intent intent = new Intent(HXWelcomeActivity.this, HXIndexActivity.class);
				startActivity(intent);
				finish();
			}
		}, 2000);
	}
}
