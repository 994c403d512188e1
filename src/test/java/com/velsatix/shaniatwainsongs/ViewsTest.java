/*
 * Builds custom views directly from hand-made attribute sets to check how they read their XML
 * attributes. TintableImageView should turn a plain colour into an SRC_IN colour filter, and when
 * given a colour state list it should change its filter as pressed and enabled states change.
 * SlidingPanel should default its duration to 300, take 750 when that value is set, and load a
 * fade animation.
 */
package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Wrapping the application context in AppTheme gives the views a themed context to resolve
     * attributes and colour resources against.
     */
    private final Context activity = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void tintableImageViewTakesColourAndFollowsState() {
        TintableImageView plain = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
        // PorterDuffColorFilter equality compares both the colour and the mode, so this checks red
        // and SRC_IN together.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView stateful = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_tint_default").build());
        ColorFilter normal = stateful.getColorFilter();
        assertNotNull(normal);
        stateful.setPressed(true);
        ColorFilter pressed = stateful.getColorFilter();
        // Each state change must produce a different filter, so the tint has to be looked up again
        // from the state list whenever the drawable state changes.
        assertNotEquals(normal, pressed);
        stateful.setPressed(false);
        stateful.setEnabled(false);
        assertNotEquals(pressed, stateful.getColorFilter());
    }

    @Test
    public void slidingPanelReadsDurationAndLoadsFade() {
        SlidingPanel absent = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // An empty attribute set checks the default duration.
        assertEquals(300, (int) ReflectionHelpers.getField(absent, "duration"));
        SlidingPanel given = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build());
        assertEquals(750, (int) ReflectionHelpers.getField(given, "duration"));
        Animation fade = ReflectionHelpers.getField(given, "fadeAnimation");
        assertNotNull(fade);
    }
}
