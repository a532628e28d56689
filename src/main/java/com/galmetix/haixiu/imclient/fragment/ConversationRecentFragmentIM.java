/*
 * Shows the current user's recent private conversations in a list that is rebuilt from the chat
 * manager's rooms table on every resume, on each incoming chat message event, and on login or
 * logout broadcasts. The fragment registers on the shared event bus in onCreate and unregisters in
 * onDestroy, so the two subscriber methods only run between those calls. Rows read names and
 * avatars from the user cache. A missing user triggers a profile request, and on success that user
 * is cached and the list is redrawn. Tapping a row opens the chat screen with the member id and
 * display name.
 */
package com.galmetix.haixiu.imclient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseFragment;
import com.galmetix.haixiu.imclient.activity.ChatRoomActivity;
import com.galmetix.haixiu.imclient.imlib.controller.ChatManager;
import com.galmetix.haixiu.imclient.imlib.event.ImTypeMessageEvent;
import com.galmetix.haixiu.imclient.imlib.model.Room;
import com.galmetix.haixiu.imclient.imlib.utils.Constants;
import com.galmetix.haixiu.imclient.service.CacheService;
import com.galmetix.haixiu.imclient.util.Refreshable;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.ProfileData;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近的私信会话：每行是对方的名字、最后一条消息和未读数，点击进入聊天
 */
public class ConversationRecentFragmentIM extends HXBaseFragment implements Refreshable {

    /**
     * Inflated once and kept for later onCreateView calls, so the list, its adapter and the click
     * listener are set up only the first time.
     */
    private View mContentView;
    private TextView mEmptyText;
    private final RoomAdapter mAdapter = new RoomAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. Events can reach refresh before onCreateView
        // has run, which is why refresh checks the empty text view for null.
        HXEvent.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.conversation_recent_ly, null, false);
            mEmptyText = (TextView) mContentView.findViewById(R.id.empty_text);
            ListView listView = (ListView) mContentView.findViewById(R.id.listview);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes straight into the adapter's list, which holds the rooms
                    // in the order selectRooms returned them.
                    Room room = mAdapter.mRooms.get(position);
                    Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
                    intent.putExtra(Constants.MEMBER_ID, room.getMemberId());
                    // Uses the same fallback as the row title, so the chat screen gets the raw
                    // member id when that user is not cached yet.
                    intent.putExtra("name", nameOf(room.getMemberId()));
                    startActivity(intent);
                }
            });
        }
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that unread counts cleared inside the chat screen show up on
        // return.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    @Subscribe
    public void onEvent(ImTypeMessageEvent event) {
        refresh();
    }

    @Subscribe
    public void onEvent(Intent intent) {
        // Only login and logout matter here: another user means another rooms table, or none at
        // all after logout.
        if ("hx_login_success".equals(intent.getAction()) || "hx_logout_success".equals(intent.getAction())) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Clears first so that with no rooms table, as after closeClient, the list ends up empty
        // instead of keeping the previous user's rooms.
        mAdapter.mRooms.clear();
        if (ChatManager.getInstance().getRoomsTable() != null) {
            mAdapter.mRooms.addAll(ChatManager.getInstance().getRoomsTable().selectRooms());
        }
        mAdapter.notifyDataSetChanged();
        // Still null if refresh runs from the bus before onCreateView.
        if (mEmptyText != null) {
            mEmptyText.setVisibility(mAdapter.mRooms.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private String nameOf(String memberId) {
        // Returns the cached user's name, or the member id itself when nothing is cached for it.
        HXLoginData user = CacheService.lookupUser(memberId);
        return user == null ? memberId : user.name;
    }

    /**
     * 没有缓存的用户从资料接口取一次，取到后刷新
     */
    private void lookupUser(final String memberId) {
        // On success the user is cached and the adapter redrawn, so the next getView finds the
        // name and avatar. A failure does nothing, and the row keeps showing the member id.
        ProfileApi.getProfileData(memberId, new UICallback<ProfileData>() {
            @Override
            public void onSuccess(ProfileData response) {
                // Only id, name and avatar are filled in from the profile response.
                HXLoginData user = new HXLoginData();
                user.id = memberId;
                user.name = response.name;
                user.avatar = response.avatar;
                CacheService.registerUser(user);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
    }

    /**
     * Rows mirror mRooms, which refresh replaces as a whole. Item ids are simply positions.
     */
    private class RoomAdapter extends BaseAdapter {
        final List<Room> mRooms = new ArrayList<Room>();

        @Override
        public int getCount() {
            return mRooms.size();
        }

        @Override
        public Object getItem(int position) {
            return mRooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list offers no recycled one.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item_ly, parent, false);
            }
            Room room = mRooms.get(position);
            HXLoginData user = CacheService.lookupUser(room.getMemberId());
            // An uncached member gets a profile lookup and no avatar change for now. The row is
            // redrawn once the lookup succeeds.
            if (user == null) {
                lookupUser(room.getMemberId());
            } else {
                ((HXWebImageView) convertView.findViewById(R.id.avatar)).setCircleImageUrl(user.avatar);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(nameOf(room.getMemberId()));
            ((TextView) convertView.findViewById(R.id.message)).setText(room.getLastMessage());
            TextView unread = (TextView) convertView.findViewById(R.id.indicator_unread);
            unread.setText(String.valueOf(room.getUnreadCount()));
            // The badge shows only for a positive count: 3 unread shows "3", while 0 hides it.
            unread.setVisibility(room.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
