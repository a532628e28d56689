/*
 * Lets the user pick a sticker from a grouped list loaded from the server and returns it to the
 * caller as an activity result. The adapter's click listener puts the chosen StickerData as a
 * Parcelable extra under PublishConst.STICKER_PICKER_STICKER_DATA_FLAG, sets RESULT_OK and
 * finishes; requestData fills the adapter and opens the first group.
 */
package com.galmetix.haixiu.publish.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ExpandableListView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.publish.HXPublishApi;
import com.galmetix.haixiu.publish.PublishConst;
import com.galmetix.haixiu.publish.adapter.StickerListAdapter;
import com.galmetix.haixiu.publish.data.HXStickerListData;
import com.galmetix.haixiu.publish.data.StickerData;
import com.galmetix.hxapi.UICallback;

public class HXStickerListActivity extends HXBaseAct {

    private ExpandableListView mListView;
    private StickerListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_picker_list_ly);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (ExpandableListView) findViewById(R.id.listview);
        mAdapter = new StickerListAdapter();
        mAdapter.setOnClickStickerListener(new StickerListAdapter.OnClickStickerListener() {
            @Override
            public void onClick(StickerData data) {
                Intent intent = new Intent();
                // The cast succeeds only if StickerData implements Parcelable; otherwise it throws
                // ClassCastException at click time.
                intent.putExtra(PublishConst.STICKER_PICKER_STICKER_DATA_FLAG, (Parcelable) data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        mListView.setAdapter(mAdapter);

        requestData();
    }

    private void requestData() {
        HXPublishApi.getStickerList(new UICallback<HXStickerListData>() {
            @Override
            public void onSuccess(HXStickerListData response) {
                mAdapter.setData(response.getList());
                // The guard keeps expandGroup from being called on an empty list.
                if (response.getList().size() > 0) {
                    mListView.expandGroup(0);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
    }
}
