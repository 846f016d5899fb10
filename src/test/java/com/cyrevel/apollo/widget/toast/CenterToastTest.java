/*
 * Tests CenterToast.makeText in its two forms. Text alone gives a toast centered on screen, with
 * the text in R.id.text and the stub left uninflated. Given a layout id, the stub is replaced by a
 * view with that id. When laid out as a toast window would lay it out, that view measures 48 dp
 * square and the text keeps a height.
 */
package com.cyrevel.apollo.widget.toast;

import android.content.Context;
import android.util.DisplayMetrics;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CenterToastTest {

    @Test
    public void showsTheTextCenteredAndInflatesTheStubOnlyForALayoutId() {
        Context context = RuntimeEnvironment.getApplication();
        // A freshly generated id, so finding it can only match the view the toast inflates for it.
        int layoutId = View.generateViewId();

        CenterToast toast = CenterToast.makeText(context, "saved", Toast.LENGTH_LONG);
        toast.show();

        // show() hands this toast to the shadow, which keeps the latest one.
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals("saved", ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        // Without a layout id, no view carries that id.
        assertNull(toast.getView().findViewById(layoutId));

        CenterToast withView = CenterToast.makeText(context, "done", layoutId, Toast.LENGTH_SHORT);
        View placeholder = withView.getView().findViewById(layoutId);
        assertNotNull(placeholder);
        // Once inflated, the stub is no longer in the view tree.
        assertNull(withView.getView().findViewById(R.id.view_stub));

        // Measured as a toast window measures its view: at most the screen in each direction.
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        withView.getView().measure(
                View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
        // 48 dp in pixels, rounded: density 1.0 gives 48 and density 2.0 gives 96.
        int size = Math.round(48 * screen.density);
        assertEquals(size, placeholder.getMeasuredWidth());
        assertEquals(size, placeholder.getMeasuredHeight());
        // The text still gets a nonzero height beside the placeholder.
        assertTrue(withView.getView().findViewById(R.id.text).getMeasuredHeight() > 0);
    }
}
