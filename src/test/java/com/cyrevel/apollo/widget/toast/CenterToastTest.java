package com.cyrevel.apollo.widget.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrevel.apollo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CenterToastTest {

    @Test
    public void showsTheTextCenteredAndInflatesTheStubOnlyForALayoutId() {
        Context context = RuntimeEnvironment.getApplication();
        int layoutId = View.generateViewId();

        CenterToast toast = CenterToast.makeText(context, "saved", Toast.LENGTH_LONG);
        toast.show();

        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals("saved", ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        assertNull(toast.getView().findViewById(layoutId));

        CenterToast withView = CenterToast.makeText(context, "done", layoutId, Toast.LENGTH_SHORT);
        assertNotNull(withView.getView().findViewById(layoutId));
        assertNull(withView.getView().findViewById(R.id.view_stub));
    }
}
