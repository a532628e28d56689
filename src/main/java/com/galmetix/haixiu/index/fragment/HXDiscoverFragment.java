/*
 * Loads discover content through IndexApi and shows it in a pull-to-refresh list. The list has an
 * auto-scrolling banner as its header and rows that hold two items side by side. A request starts
 * from onActivityCreated while the adapter is still empty, or from a pull-down refresh, and
 * mRequestInit keeps it to one request at a time. Each result, or null on failure, is passed to
 * mListView.refreshOver; a non-null DiscoverData that reaches onRefreshOver is applied by
 * parseData to the banner and the adapter. DiscoverListAdapter pairs the flat item list into rows.
 * The banner scrolls from onResume and stops in onStop.
 */
package com.galmetix.haixiu.index.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseFragment;
import com.galmetix.haixiu.index.IndexApi;
import com.galmetix.haixiu.index.data.DiscoverData;
import com.galmetix.haixiu.pulltorefresh.RefreshLayout;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.haixiu.view.AutoScrollBanner;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.util.HX2Uri;

import java.util.ArrayList;
import java.util.List;

public class HXDiscoverFragment extends HXBaseFragment {

    private View mContentView;
    private HXListView mListView;
    private AutoScrollBanner mBanner;
    private DiscoverListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner is shown before any view exists; onActivityCreated shows it again when it
        // starts the first request.
        showProgress();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once, so the list, banner, adapter and refresh listener survive
        // view recreation.
        if(mContentView == null){
            mContentView = inflater.inflate(R.layout.discover_layout,null);
            mListView = (HXListView)mContentView.findViewById(R.id.listview);
            mListView.setLoadingTextColor(getResources().getColor(R.color.gray));
            mListView.hideFooter();
            mBanner = new AutoScrollBanner(getActivity());
            // The banner fills the screen width at half that height, a 2:1 box; a 1080-pixel-wide
            // screen gives 1080 by 540.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ScreenUtils.instance(getActivity()).getScreenWidth(),
                    ScreenUtils.instance(getActivity()).getScreenWidth()/2);
            mBanner.setLayoutParams(lp);
            ((ListView)mListView.getRefreshView()).addHeaderView(mBanner);

            mAdapter = new DiscoverListAdapter();
            ((ListView)mListView.getRefreshView()).setAdapter(mAdapter);

            mListView.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
                @Override
                public void onPullDown(float y) {
                }

                @Override
                public void onRefresh() {
                    requestInitData();
                }

                @Override
                public void onRefreshOver(Object obj) {
                    // requestInitData passes null on failure, so a failed load leaves the current
                    // banner and rows in place.
                    if(obj!=null){
                        parseData((DiscoverData)obj);
                    }
                }
            });
        }

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already created mAdapter at this point. A count of zero means nothing
        // has been loaded yet, so a fragment that already holds rows does not reload.
        if(mAdapter.getCount()==0) {
            requestInitData();
            showProgress();
        }
    }

    /**
     * Either scrolls back to the top or, if already there, starts a pull-to-refresh.
     */
    public void toTopOrRefresh(){
        ListView listview = (ListView)mListView.getRefreshView();
        // An empty list has no child view to measure, so it refreshes straight away.
        if(listview.getChildCount() == 0){
            mListView.setToRefreshing();
        }else{
            // Refreshes only when position 0 is first and its top edge sits exactly at 0.
            // Otherwise it jumps to position 0, which is the banner header.
            if(listview.getFirstVisiblePosition()==0&&listview.getChildAt(0).getTop()==0){
                mListView.setToRefreshing();
            }else {
                listview.setSelection(0);
            }
        }
    }

    /**
     * True while a request is in flight. Calls to requestInitData during that time do nothing, so
     * repeated pulls do not send duplicate requests. Both callbacks reset it.
     */
    private boolean mRequestInit = false;

    private void requestInitData(){
        if(!mRequestInit) {
            mRequestInit = true;
            IndexApi.getDiscoverData(new UICallback<DiscoverData>() {
                @Override
                public void onSuccess(DiscoverData response) {
                    hideProgress();
                    mListView.refreshOver(response);
                    mRequestInit = false;
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    // Null is the failure signal that onRefreshOver ignores.
                    mListView.refreshOver(null);
                    mRequestInit = false;
                }
            });
        }
    }

    /**
     * Expects data.getList() to be non-null, because its size is read below.
     */
    private void parseData(DiscoverData data){
        mBanner.setData(data.getBanner());
        // Scrolling restarts on every successful load, so new banner data starts moving at once.
        mBanner.startScroll();
        mAdapter.setData(data.getList());
        mListView.hideFooter();
        // An empty list still goes through setData, which clears the old rows, before the
        // empty-state text is shown.
        if(data.getList().size()==0) {
            mListView.empty("暂无内容");
        }
    }


    /**
     * Turns a flat item list into rows of two for a two-column grid inside a plain ListView.
     */
    public static class DiscoverListAdapter extends BaseAdapter {

        /**
         * Each inner list is one row holding one or two items, in the order of the source list.
         */
        private List<List<DiscoverData.DiscoverItem>> mList = new ArrayList<List<DiscoverData.DiscoverItem>>();

        public void setData(List<DiscoverData.DiscoverItem> list){
            if(list!=null){
                mList.clear();
                // Steps two at a time. Five items give rows [0,1], [2,3] and [4], so only the last
                // row can hold a single item. A null list keeps the old rows and sends no change
                // notice.
                for(int i=0;i<list.size();i+=2){
                    List<DiscoverData.DiscoverItem> tmp = new ArrayList<DiscoverData.DiscoverItem>();
                    tmp.add(list.get(i));
                    if(i+1<list.size()){
                        tmp.add(list.get(i+1));
                    }
                    mList.add(tmp);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Only a newly inflated row looks up its views and sizes them; a recycled row reuses
            // the holder stored in its tag.
            if(convertView == null){
                ViewHolder viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_item_ly,null);
                viewHolder.leftPart = (ViewGroup)convertView.findViewById(R.id.left_part);
                viewHolder.leftImage = (HXWebImageView)convertView.findViewById(R.id.left_image);
                viewHolder.leftTitle = (TextView)convertView.findViewById(R.id.left_title);
                viewHolder.leftContent = (TextView)convertView.findViewById(R.id.left_content);

                viewHolder.rightPart = (ViewGroup)convertView.findViewById(R.id.right_part);
                viewHolder.rightImage = (HXWebImageView)convertView.findViewById(R.id.right_image);
                viewHolder.rightTitle = (TextView)convertView.findViewById(R.id.right_title);
                viewHolder.rightContent = (TextView)convertView.findViewById(R.id.right_content);

                // Two columns share the screen width minus a 2dp gap, and integer division drops
                // any odd pixel. If dip2px(2.0f) returns 6 on a 1080-pixel screen, each cell is
                // (1080 - 6) / 2 = 537 pixels square.
                final int itemWidth = (ScreenUtils.instance(parent.getContext()).getScreenWidth()-ScreenUtils.instance(parent.getContext()).dip2px(2.0f))/2;

                // Image and container both get the same width and height, so each cell is square
                // whatever the layout file says.
                viewHolder.rightImage.getLayoutParams().height = itemWidth;
                viewHolder.rightImage.getLayoutParams().width = itemWidth;
                viewHolder.leftImage.getLayoutParams().height = itemWidth;
                viewHolder.leftImage.getLayoutParams().width = itemWidth;
                viewHolder.rightPart.getLayoutParams().height = itemWidth;
                viewHolder.rightPart.getLayoutParams().width = itemWidth;
                viewHolder.leftPart.getLayoutParams().height = itemWidth;
                viewHolder.leftPart.getLayoutParams().width = itemWidth;

                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            // Final so the click listeners can capture it. The listeners are set again on every
            // bind, so a recycled row opens the links of the item it now shows.
            final List<DiscoverData.DiscoverItem> items = mList.get(position);
            if(items.size()>0){
                viewHolder.leftPart.setVisibility(View.VISIBLE);
                viewHolder.leftImage.setImageUrl(items.get(0).image);
                viewHolder.leftTitle.setText(items.get(0).title);
                viewHolder.leftContent.setText(items.get(0).desc);
                viewHolder.leftPart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the item's link through HX2Uri, using the list's context.
                        HX2Uri.toUriAct(parent.getContext(),items.get(0).link);
                    }
                });
            }else {
                viewHolder.leftPart.setVisibility(View.GONE);
            }
            // A one-item last row hides the right cell. Setting VISIBLE again is needed because a
            // recycled row may have had its right cell hidden earlier.
            if(items.size()>1){
                viewHolder.rightPart.setVisibility(View.VISIBLE);
                viewHolder.rightImage.setImageUrl(items.get(1).image);
                viewHolder.rightTitle.setText(items.get(1).title);
                viewHolder.rightContent.setText(items.get(1).desc);
                viewHolder.rightPart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HX2Uri.toUriAct(parent.getContext(),items.get(1).link);
                    }
                });
            }else {
                viewHolder.rightPart.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Holds the views found once per row so that binding does not search the layout again.
     */
    public static class ViewHolder{
        public ViewGroup leftPart;
        public HXWebImageView leftImage;
        public TextView leftTitle;
        public TextView leftContent;

        public ViewGroup rightPart;
        public HXWebImageView rightImage;
        public TextView rightTitle;
        public TextView rightContent;
    }


    @Override
    public void onResume() {
        super.onResume();
        // mBanner is null until onCreateView has run.
        if(mBanner != null){
            mBanner.startScroll();
        }
    }

    @Override
    public void onStop() {
        // Scrolling stops whenever the fragment is no longer visible and starts again in onResume.
        super.onStop();
        if(mBanner != null){
            mBanner.stopScroll();
        }
    }

}
