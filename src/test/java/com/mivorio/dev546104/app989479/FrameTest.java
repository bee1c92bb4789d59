/*
 * Checks two pieces of view setup under Robolectric: that the app's Glide setup makes Glide prefer
 * ARGB_8888 decoding, and that AspectRatioImageView sizes itself to its drawable's shape. The
 * image view tests build their attributes in code with Robolectric's attribute set builder, give
 * the view a 200 by 100 bitmap, then measure it against fixed specs and read the measured size.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read by reflection from the instance that
        // Glide.get returns.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide 3 decodes to RGB_565 unless a module says otherwise.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width|height").build());
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // With an exact 300 px width, the 200 by 100 drawable scales by 1.5, so its height is 100
        // × 1.5 = 150, which fits inside the 300 px AT_MOST bound.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // In a list row the height is unbounded: the width alone sets the scale.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutItsAncestorKeepsTheSpec() {
        Website746821 activity = Robolectric.buildActivity(Website746821.class).setup().get();
        // The named ancestor is not among the view's parents here, so the 0.5 width ratio is not
        // applied: the width stays at the spec's exact 300 px and the height follows the drawable
        // at 150.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.referenceAncestor, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
