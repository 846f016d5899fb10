/*
 * Builds toasts from layout_center_toast, shown centred on screen, with the given text and an
 * optional extra view inflated from the layout's stub.
 */
package com.cyrevel.apollo.widget.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrevel.apollo.R;

public class CenterToast extends Toast {

    public CenterToast(Context context) {
        super(context);
    }

    public static CenterToast makeText(Context context, CharSequence text, int duration) {
        // A layoutId of 0 leaves the stub uninflated.
        return makeText(context, text, 0, duration);
    }

    public static CenterToast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public static CenterToast makeText(Context context, CharSequence text, int layoutId, int duration) {
        CenterToast result = new CenterToast(context);

        View v = LayoutInflater.from(context).inflate(R.layout.layout_center_toast, null);
        TextView tv = v.findViewById(R.id.text);
        tv.setText(text);

        // A non-zero layoutId becomes the id of the view the stub inflates, while the stub
        // inflates the layout it declares itself.
        if (layoutId != 0) {
            ViewStub stub = v.findViewById(R.id.view_stub);
            stub.setInflatedId(layoutId);
            stub.inflate();
        }

        result.setView(v);
        // Zero x and y offsets keep the toast exactly centred.
        result.setGravity(Gravity.CENTER, 0, 0);
        result.setDuration(duration);

        return result;
    }
}
