/*
 * Extends ImageView to read a tint color or color state list from its attributes and apply it to
 * the image as a color filter. The filter is applied once after loading, and again on each
 * drawable state change while the list is stateful.
 */
package com.velsatix.shaniatwainsongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and takes the tint's color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry gets color 0, which is fully transparent.
            int tintColor = tintList.getColorForState(getDrawableState(),0);
            setColorFilter(tintColor, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id goes through AppCompatResources so color state list files resolve;
                // otherwise the attribute is read as a direct color value.
                int id = a.getResourceId(R.styleable.TintableImageView_tint,0);
                if (id != 0) {
                    tintList = AppCompatResources.getColorStateList(context, id);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {}
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives the same color for every state, so the filter is set again only
        // when the color can differ.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
