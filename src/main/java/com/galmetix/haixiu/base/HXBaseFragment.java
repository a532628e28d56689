/*
 * A base fragment that passes progress show and hide to its host activity. It does so only when
 * that host is an HXBaseAct; when detached or hosted elsewhere, nothing happens.
 */
package com.galmetix.haixiu.base;

import android.app.Fragment;

public class HXBaseFragment extends Fragment {

    protected void showProgress() {
        if(getActivity() instanceof HXBaseAct){
            ((HXBaseAct)getActivity()).showProgress();
        }
    }

    protected void hideProgress() {
        if(getActivity() instanceof HXBaseAct){
            ((HXBaseAct)getActivity()).hideProgress();
        }
    }
}
