/*
 * Screen for a private chat with one member, whose id and display name come from the intent.
 * onCreate caches the member if unknown, subscribes to the event bus, fetches the conversation and
 * loads its latest 100 messages into an in-memory list. While the screen is resumed, its
 * conversation id is registered with ChatManager as the chatting one. Incoming message events for
 * it are appended, and a sent text is appended locally once the server confirms it. Without a
 * signed-in chat user the screen closes at once.
 */
package com.galmetix.haixiu.imclient.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.imclient.imlib.controller.ChatManager;
import com.galmetix.haixiu.imclient.imlib.event.ImTypeMessageEvent;
import com.galmetix.haixiu.imclient.imlib.utils.Constants;
import com.galmetix.haixiu.imclient.service.CacheService;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 与一个用户的私信：显示会话中的消息，发送文字
 */
public class ChatRoomActivity extends HXBaseAct implements View.OnClickListener {

    /**
     * Id of the other member; used to find or create the conversation and as the recipient when
     * sending.
     */
    private String mMemberId;
    private String mMemberName;
    /**
     * Null until the fetch succeeds; before that, sending and event handling do nothing.
     */
    private AVIMConversation mConversation;
    private EditText mEditText;
    private ListView mListView;
    private final MessageAdapter mAdapter = new MessageAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_room_ly);
        mMemberId = getIntent().getStringExtra(Constants.MEMBER_ID);
        mMemberName = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.title)).setText(mMemberName);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.post_btn).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.edit_text);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);

        // Registers a minimal record holding just the id and name, so the name is known even for
        // an uncached member; an existing record is left as it is.
        if (CacheService.lookupUser(mMemberId) == null && mMemberName != null) {
            HXLoginData member = new HXLoginData();
            member.id = mMemberId;
            member.name = mMemberName;
            CacheService.registerUser(member);
        }
        HXEvent.getBus().register(this);
        // Checked after registering on the bus, so the finish path still reaches onDestroy, which
        // unregisters.
        if (ChatManager.getInstance().getSelfId() == null) {
            finish();
            return;
        }
        showProgress();
        ChatManager.getInstance().fetchConversationWithUserId(mMemberId, new AVIMConversationCreatedCallback() {
            @Override
            public void done(AVIMConversation conversation, AVIMException e) {
                hideProgress();
                if (e != null) {
                    HXToast.makeText(ChatRoomActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                mConversation = conversation;
                // The fetch may finish after onResume has already run with no conversation, so the
                // id is registered here when the screen is resumed; otherwise onResume does it.
                if (mStatus == STATUS_ONRESUME) {
                    ChatManager.getInstance().setChattingConversationId(conversation.getConversationId());
                }
                conversation.queryMessages(100, new AVIMMessagesQueryCallback() {
                    @Override
                    public void done(List<AVIMMessage> messages, AVIMException e) {
                        if (e == null) {
                            // History goes in at the front, so messages that arrived through
                            // events during the query stay after it.
                            mAdapter.mMessages.addAll(0, messages);
                            showMessages();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mConversation != null) {
            ChatManager.getInstance().setChattingConversationId(mConversation.getConversationId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so ChatManager has no chatting conversation while this screen is not
        // in front.
        ChatManager.getInstance().setChattingConversationId(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    @Subscribe
    public void onEvent(ImTypeMessageEvent event) {
        // Events for other conversations are ignored; a matching one is appended and the list is
        // scrolled to it.
        if (mConversation != null && mConversation.getConversationId().equals(event.conversation.getConversationId())) {
            mAdapter.mMessages.add(event.message);
            showMessages();
        }
    }

    private void showMessages() {
        mAdapter.notifyDataSetChanged();
        // Scrolls to the last row, so with 12 messages it selects position 11.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.post_btn:
                sendMessage();
                break;
        }
    }

    private void sendMessage() {
        final String text = mEditText.getText().toString().trim();
        // Does nothing before the conversation is known or when the trimmed text is empty.
        if (mConversation == null || text.length() == 0) {
            return;
        }
        ChatManager.getInstance().sendTextMessage(mConversation, mMemberId, text, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                if (e != null) {
                    HXToast.makeText(ChatRoomActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The input is cleared only on success, so a failed send keeps the text for
                // another try.
                mEditText.setText("");
                // The local copy has no sender, which the adapter takes as the user's own message.
                AVIMMessage sent = new AVIMMessage();
                sent.setContent(text);
                mAdapter.mMessages.add(sent);
                showMessages();
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {
        /**
         * Kept in display order, with the loaded history first; rows are bound straight from this
         * list.
         */
        final List<AVIMMessage> mMessages = new ArrayList<AVIMMessage>();

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item_ly, parent, false);
            }
            AVIMMessage message = mMessages.get(position);
            // A null sender counts as mine, which covers locally echoed messages. Own rows show
            // the me label on pink, and the member's rows show the member name on white.
            boolean mine = message.getFrom() == null || message.getFrom().equals(ChatManager.getInstance().getSelfId());
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(mine ? getString(R.string.chat_me) : mMemberName);
            TextView content = (TextView) convertView.findViewById(R.id.content);
            content.setText(message.getContent());
            content.setBackgroundResource(mine ? R.color.pink : R.color.white);
            return convertView;
        }
    }
}
