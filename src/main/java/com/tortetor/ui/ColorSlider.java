/*
 * A seek bar whose position picks a color from a fixed ramp: initColors fills the stops and tints
 * the thumb, and getSelectedColor turns the progress fraction into a blend of the two stops around
 * it. The class sets no progress listener, so callers run updateThumbTint after the position
 * changes.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.tortetor.utils.AvatarColors;

import java.util.ArrayList;

public class ColorSlider extends AppCompatSeekBar {
    /**
     * Seven stops in ramp order, giving six equal segments; initColors clears and refills it.
     */
    final ArrayList<AvatarColors> colors = new ArrayList<>();

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        initColors();
    }

    public int getSelectedColor() {
        // With max 0 and progress 0 this fraction is NaN, which fails every comparison below and
        // reaches the fallback return.
        float progress = (float)getProgress() / getMax();
        if (progress >= 1) {
            return this.colors.get(colors.size() - 1).toColorInt();
        }
        if (progress <= 0) {
            return this.colors.get(0).toColorInt();
        }

        // find the segment between two neighbouring colors and blend them
        for (int i = 0; i < colors.size() - 1; i++) {
            // Example with seven stops: at fraction 0.25 only i = 1 fits (bottom 1/6, top 2/6), so
            // the weight is (0.25 - 1/6) / (1/6) = 0.5, halfway between stops 1 and 2.
            float bottom = i * (1f / (colors.size() - 1f));
            float top = (i + 1) * (1f / (colors.size() - 1f));
            if (progress >= top) {
                continue;
            }
            if (progress < bottom) {
                continue;
            }

            AvatarColors color1 = colors.get(i);
            AvatarColors color2 = colors.get(i + 1);
            return color1.interpolate(color2, (progress - bottom) / (top - bottom));
        }
        return 0xFFFFFFFF;
    }

    public void initColors() {
        this.colors.clear();
        this.colors.add(new AvatarColors(255, 255, 255));
        this.colors.add(new AvatarColors(255, 0, 0));
        this.colors.add(new AvatarColors(255, 255, 0));
        this.colors.add(new AvatarColors(0, 255, 0));
        this.colors.add(new AvatarColors(0, 255, 255));
        this.colors.add(new AvatarColors(0, 0, 255));
        this.colors.add(new AvatarColors(255, 0, 255));

        getThumb().setTint(getSelectedColor());
    }

    public void updateThumbTint() {
        getThumb().setTint(getSelectedColor());
    }
}
