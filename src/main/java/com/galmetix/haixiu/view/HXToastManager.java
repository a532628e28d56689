/*
 * Keeps one shared list of toasts, used to tell whether a toast with equal content is already on
 * screen. Each method is synchronized on the single, eagerly created instance, so threads share
 * one consistent list.
 */
package com.galmetix.haixiu.view;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录正在显示的 toast，同样内容的 toast 不重复显示
 */
public class HXToastManager {

    private static final HXToastManager sInstance = new HXToastManager();

    private final List<HXToast> mShowingToasts = new ArrayList<HXToast>();

    public static HXToastManager getInstance() {
        return sInstance;
    }

    public synchronized boolean hasSameShowingToast(HXToast toast) {
        for (HXToast showing : mShowingToasts) {
            // A listed toast counts only while isShowing is true, and entries stay in the list
            // until removed.
            if (showing.isShowing() && showing.getContent().equals(toast.getContent())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addCurrentShowingToast(HXToast toast) {
        mShowingToasts.add(toast);
    }

    public synchronized void removeFromCurrentShowingToasts(HXToast toast) {
        mShowingToasts.remove(toast);
    }
}
