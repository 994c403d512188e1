/*
 * Extends LinearLayout to read an optional duration from its XML attributes and load a fade
 * animation once per instance in the constructor. The listener, once attached to an animation,
 * sets the panel to GONE when that animation ends. SavedState carries one int after the superclass
 * state.
 */
package com.velsatix.shaniatwainsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Both default style arguments are 0, so values come only from the element's own
        // attributes, its style attribute or the theme.
        TypedArray a = context.obtainStyledAttributes(attributeSet,
                R.styleable.SlidingPanel, 0, 0);
        // When the duration is absent the field keeps 300.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is released after the read and must not be touched again.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking space in its parent's
            // layout.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Reads the superclass state first and then the int, the same order writeToParcel writes
         * them; changing one side alone would misread the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        /**
         * The framework uses this creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

    }

}
