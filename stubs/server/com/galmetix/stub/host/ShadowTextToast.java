/*
 * Part of the host stand-in (Robolectric runs the app here). On a device, an app that targets
 * SDK 29 or lower gets text toasts that carry a view: a layout holding the message TextView, which
 * HXToast restyles. Robolectric's own Toast shadow gives them no view, so this shadow adds that
 * view and otherwise keeps Robolectric's toast bookkeeping (ShadowToast.getTextOfLatestToast).
 */
package com.galmetix.stub.host;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }
}
