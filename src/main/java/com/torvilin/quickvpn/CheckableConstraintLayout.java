/*
 * Holds a checked flag and publishes it as the platform state_checked drawable state, so
 * state-list drawables on this layout redraw whenever the flag changes.
 */
package com.torvilin.quickvpn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.jetbrains.annotations.NotNull;

public final class CheckableConstraintLayout extends ConstraintLayout implements Checkable {

    private final int[] checkedState = new int[] { android.R.attr.state_checked };

    private boolean checked;

    /**
     * Two-argument constructor, the form used when the layout is inflated from XML.
     */
    public CheckableConstraintLayout(@NotNull Context context, @NotNull AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @NotNull
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for one extra slot so that mergeDrawableStates has room to append
        // state_checked; without it the merge would run past the end of the array.
        int[] drawableState = super.onCreateDrawableState(1 + extraSpace);
        if (this.isChecked()) {
            mergeDrawableStates(drawableState, this.checkedState);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean value) {
        // Refreshes only on a real change, while toggle always flips the flag and refreshes.
        if (value != this.checked) {
            this.checked = value;
            this.refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        this.refreshDrawableState();
    }
}
