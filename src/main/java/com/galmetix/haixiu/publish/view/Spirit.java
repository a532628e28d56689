/*
 * Abstract layout for items on a Stage that can enter and leave an edit mode. Entering edit mode
 * tells the stage, raises the item above its siblings and notifies both an instance listener and a
 * class-wide listener. The base drag, scale and rotate methods move nothing themselves; they only
 * report non-identity values to the stage through onEdit, and the save hooks are empty.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class Spirit extends RelativeLayout implements ITransform, ISave {

    /**
     * May stay null; every use here checks for it first.
     */
    protected Stage mStage;
    protected Rect mContainerBoundary;
    protected int mDownX;
    protected int mDownY;
    protected int mLastX;
    protected int mLastY;
    protected boolean mInEdit;
    private OnEditStateChangeListener mOnEditStateListener;
    /**
     * Static, so a single listener is shared by every instance, and each call to the setter
     * replaces the previous one.
     */
    private static OnGlobalEditStateChangeListener mGlobalEditStateListener;
    /**
     * Read only through editable(); changeEditState does not consult it.
     */
    private boolean mEditable = true;

    public Spirit(Context context) {
        this(context, null);
    }

    public Spirit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Spirit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 允许调用onDraw
        setWillNotDraw(false);
    }

    @Override
    public void changeEditState(boolean edit) {
        // Repeated calls with the same value do nothing, so listeners see only real transitions.
        if (mInEdit != edit) {
            mInEdit = edit;
            if (edit) {
                if (mStage != null) {
                    // The stage is told before bringToFront, and leaving edit mode does not notify
                    // the stage at all.
                    mStage.onEdit(this);
                }
                bringToFront();
                requestLayout();
            }

            onEditStateChange(edit);
        }
    }

    protected void onEditStateChange(boolean inEdit) {
        // The instance listener is called before the global one, which also receives this item.
        if (mOnEditStateListener != null) {
            mOnEditStateListener.onEditStateChange(inEdit);
        }
        if (mGlobalEditStateListener != null) {
            mGlobalEditStateListener.onEditStateChange(inEdit, this);
        }
    }

    @Override
    public void startSave() {

    }

    @Override
    public void endSave() {

    }

    protected void onEdit() {
        if (mStage != null) {
            mStage.onStageEdited();
        }
    }

    @Override
    public void dragBy(int dx, int dy) {
        // A zero drag, a scale of 1 and a rotation of 0 are treated as no change and do not mark
        // the stage edited.
        if (dx != 0 || dy != 0) {
            onEdit();
        }
    }

    @Override
    public void scaleTo(float scale) {
        if (scale != 1) {
            onEdit();
        }
    }

    @Override
    public void rotateTo(float angle) {
        if (angle != 0) {
            onEdit();
        }
    }

    public void enableEdit() {
        mEditable = true;
    }

    public void disableEdit() {
        // Disabling also forces the item out of edit mode; enableEdit does not put it back in.
        mEditable = false;
        changeEditState(false);
    }

    public boolean editable() {
        return mEditable;
    }

    public void setOnEditStateListener(OnEditStateChangeListener listener) {
        mOnEditStateListener = listener;
    }

    public static void setGlobalEditStateListener(OnGlobalEditStateChangeListener listener) {
        mGlobalEditStateListener = listener;
    }

    public interface OnEditStateChangeListener {

        void onEditStateChange(boolean inEdit);
    }

    public interface OnGlobalEditStateChangeListener {

        void onEditStateChange(boolean inEdit, Spirit spirit);
    }
}
