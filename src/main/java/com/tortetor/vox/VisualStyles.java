package com.tortetor.vox;

import gl.GLColor;

/**
 * The visualiser styles, one table for the main screen, the view and the recorder. A style's id
 * is its index in PRESETS (the main screen steps through them by id and saves it as "voxStyle").
 */
public final class VisualStyles {

    public static final class Style {
        public final int id;
        /** Drawable shown as the style's title. */
        public final int titleRes;
        /** Localisation key of the style's description. */
        public final String name;
        /** Bar colour at the base and at the tip. */
        public final GLColor low;
        public final GLColor high;
        /** Share of each bar's slot that the bar fills. */
        public final float barFill;
        /** Bars grow both ways from the middle line instead of up from the bottom. */
        public final boolean mirrored;

        Style(int id, int titleRes, String name, GLColor low, GLColor high, float barFill, boolean mirrored) {
            this.id = id;
            this.titleRes = titleRes;
            this.name = name;
            this.low = low;
            this.high = high;
            this.barFill = barFill;
            this.mirrored = mirrored;
        }
    }

    public static final Style[] PRESETS = {
            new Style(0, R.drawable.style_bars, "StyleBars",
                    new GLColor(255, 255, 255, 255), new GLColor(255, 255, 255, 255), 0.7F, false),
            new Style(1, R.drawable.style_mirror, "StyleMirror",
                    new GLColor(80, 200, 255, 255), new GLColor(255, 255, 255, 255), 0.5F, true),
            new Style(2, R.drawable.style_fire, "StyleFire",
                    new GLColor(255, 60, 0, 255), new GLColor(255, 230, 0, 255), 0.85F, false),
            new Style(3, R.drawable.style_neon, "StyleNeon",
                    new GLColor(255, 0, 200, 255), new GLColor(0, 255, 255, 255), 0.3F, true),
    };
}
