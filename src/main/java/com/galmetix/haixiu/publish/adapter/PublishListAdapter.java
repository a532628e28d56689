/*
 * Backs an editable list of publish blocks, each either an image or a text block, with add,
 * delete, edit and ok buttons. Button taps go to listeners together with the row position, which
 * is carried in each button's view tag set by getView and read back in the shared onClick. The
 * adapter changes its list only through the data methods, so the caller reacts to a listener by
 * calling removeData, addData or replaceData. Text typed into a row is written into its
 * PublishItemData only when ok is pressed; when the field loses focus it reverts to the stored
 * content.
 */
package com.galmetix.haixiu.publish.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXFileImageView;

import java.util.ArrayList;
import java.util.List;

public class PublishListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * When true, image rows hide their edit button.
     */
    private boolean mIsEdit;
    private ArrayList<PublishItemData> mData = new ArrayList<>();

    public PublishListAdapter(boolean isEdit){
        mIsEdit = isEdit;
    }

    public void setData(List<PublishItemData> data){
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }
    /**
     * Positions at or beyond the end are ignored; a negative position is not checked and makes
     * ArrayList.remove throw.
     */
    public void removeData(int position){
        if(position < mData.size()) {
            mData.remove(position);
            notifyDataSetChanged();
        }
    }
    /**
     * Accepts 0 through size inclusive, so position == size appends; anything else out of range
     * throws IndexOutOfBoundsException.
     */
    public void addData(int position, PublishItemData data){
        mData.add(position, data);
        notifyDataSetChanged();
    }
    public void replaceData(int position, PublishItemData data){
        mData.set(position,data);
        notifyDataSetChanged();
    }

    /**
     * Hands back the live internal list, not a copy; changes made through it skip
     * notifyDataSetChanged.
     */
    public ArrayList<PublishItemData> getData(){
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // view type 0 is an image item, anything else a text item
            if(getItemViewType(position) == PublishItemData.TYPE_IMAGE) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.publish_image_item_ly, null);
                ImageViewHolder holder = new ImageViewHolder();
                holder.addBtn = (ImageView) convertView.findViewById(R.id.add_btn);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_btn);
                holder.editBtn = (ImageView) convertView.findViewById(R.id.edit_btn);
                holder.image = (HXFileImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            }else{
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.publish_text_item_ly, null);
                TextViewHolder holder = new TextViewHolder();
                holder.addBtn = (ImageView) convertView.findViewById(R.id.add_btn);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_btn);
                holder.okBtn = (ImageView) convertView.findViewById(R.id.ok_btn);
                holder.content = (EditText) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            }
        }

        final PublishItemData data = mData.get(position);
        if(getItemViewType(position) == PublishItemData.TYPE_IMAGE) {
            final ImageViewHolder holder = ((ImageViewHolder) convertView.getTag());
            // Tags are rewritten on every bind so that a recycled row reports its current position
            // to onClick.
            holder.addBtn.setTag(position);
            holder.addBtn.setOnClickListener(this);
            holder.deleteBtn.setTag(position);
            holder.deleteBtn.setOnClickListener(this);
            if(mIsEdit){
                holder.editBtn.setVisibility(View.GONE);
            }else {
                holder.editBtn.setVisibility(View.VISIBLE);
                holder.editBtn.setTag(position);
                holder.editBtn.setOnClickListener(this);
            }

            // Source priority is uploaded URL, then edited path, then original path. If all three
            // are empty, no image call is made and the view keeps whatever it was last bound to.
            // The target size is the screen width minus 40dp by 206dp.
            if(!TextUtils.isEmpty(data.uploadedImageUrl)){
                holder.image.setResizeImageUrl(data.uploadedImageUrl,
                        ScreenUtils.instance(parent.getContext()).getScreenWidth()- ScreenUtils.instance(parent.getContext()).dip2px(40),
                        ScreenUtils.instance(parent.getContext()).dip2px(206));
            }else if(!TextUtils.isEmpty(data.editImagePath)){
                holder.image.setImagePathResizeCorner(data.editImagePath,
                        ScreenUtils.instance(parent.getContext()).getScreenWidth()- ScreenUtils.instance(parent.getContext()).dip2px(40),
                        ScreenUtils.instance(parent.getContext()).dip2px(206),0);
            }else if(!TextUtils.isEmpty(data.originImagePath)){
                holder.image.setImagePathResizeCorner(data.originImagePath,
                        ScreenUtils.instance(parent.getContext()).getScreenWidth()- ScreenUtils.instance(parent.getContext()).dip2px(40),
                        ScreenUtils.instance(parent.getContext()).dip2px(206),0);
            }
        }else{
            final TextViewHolder holder = ((TextViewHolder) convertView.getTag());
            holder.addBtn.setTag(position);
            holder.addBtn.setOnClickListener(this);
            holder.deleteBtn.setTag(position);
            holder.deleteBtn.setOnClickListener(this);
            holder.content.setText(data.content);
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickEditTextListener != null) {
                        mOnClickEditTextListener.onClick(position);
                    }
                }
            });
            // Gaining focus shows the ok button and reports the row. Losing focus restores
            // data.content, so unsaved typing is dropped.
            holder.content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        holder.okBtn.setVisibility(View.VISIBLE);

                        if (mOnClickEditTextListener != null) {
                            mOnClickEditTextListener.onClick(position);
                        }
                    }else{
                        holder.content.setText(data.content);
                        holder.okBtn.setVisibility(View.GONE);
                    }
                }
            });
            holder.okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the EditText through the ok button's parent tag, which needs ok_btn to
                    // be a direct child of the row root that holds the TextViewHolder.
                    EditText editText = ((TextViewHolder)((ViewGroup)v.getParent()).getTag()).content;
                    // The text is saved before clearFocus because clearing focus runs the focus
                    // listener, which resets the text to data.content; in the reverse order the
                    // edit would be lost.
                    data.content = editText.getText().toString();
                    editText.clearFocus();
                    if (mOnClickOkListener != null) {
                        mOnClickOkListener.onClickOk(position);
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type value is the view type, so it must be 0 or 1 to fit the count of 2
        // that getViewTypeCount returns.
        return mData.get(position).type;
    }

    class ImageViewHolder {
        ImageView addBtn;
        ImageView deleteBtn;
        ImageView editBtn;
        HXFileImageView image;
    }
    class TextViewHolder {
        ImageView addBtn;
        ImageView deleteBtn;
        ImageView okBtn;
        EditText content;
    }

    @Override
    public void onClick(View v) {
        int position;
        switch (v.getId()){
            case R.id.add_btn :
                // The tag is the Integer stored in getView and is unboxed here; a button without a
                // tag would fail this cast.
                position = (int)v.getTag();
                if(null != mOnClickAddListener){
                    // Passes position + 1 so the new block goes right after the tapped row.
                    // Example: tapping add on row 2 asks for an insert at 3, and on the last row
                    // it asks for size, which addData accepts as an append.
                    mOnClickAddListener.onClickAdd(position + 1);
                }
                break;
            case R.id.edit_btn :
                position = (int)v.getTag();
                if(null != mOnClickEditListener){
                    mOnClickEditListener.onClickEdit(position);
                }
                break;
            case R.id.delete_btn :
                position = (int)v.getTag();
                if(null != mOnClickDelListener){
                    mOnClickDelListener.onClickDel(position);
                }
                break;
        }
    }

    private OnClickAddListener mOnClickAddListener;
    public void setOnClickAddListener(OnClickAddListener listener){
        mOnClickAddListener = listener;
    }
    public interface OnClickAddListener{
        void onClickAdd(int position);
    }

    private OnClickDelListener mOnClickDelListener;
    public void setOnClickDelListener(OnClickDelListener listener){
        mOnClickDelListener = listener;
    }
    public interface OnClickDelListener{
        void onClickDel(int position);
    }

    private OnClickEditListener mOnClickEditListener;
    public void setOnClickEditListener(OnClickEditListener listener){
        mOnClickEditListener = listener;
    }
    public interface OnClickEditListener{
        void onClickEdit(int position);
    }

    private OnClickOkListener mOnClickOkListener;
    public void setOnClickOkListener(OnClickOkListener listener){
        mOnClickOkListener = listener;
    }
    public interface OnClickOkListener{
        void onClickOk(int position);
    }

    private OnClickEditTextListener mOnClickEditTextListener;

    public void setOnClickEditTextListener(OnClickEditTextListener onClickEditTextListener) {
        mOnClickEditTextListener =  onClickEditTextListener;
    }

    public interface OnClickEditTextListener{
        void onClick(int position);
    }
}
