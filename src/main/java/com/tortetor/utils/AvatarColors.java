package com.tortetor.utils;

import android.graphics.Color;

/**
 * An opaque RGB colour with blending, and the avatar background colours picked by name: the same
 * name always gets the same colour from a fixed palette.
 */
public class AvatarColors {
    private static final AvatarColors[] PALETTE = {
            new AvatarColors(229, 57, 53), new AvatarColors(216, 27, 96), new AvatarColors(142, 36, 170),
            new AvatarColors(57, 73, 171), new AvatarColors(30, 136, 229), new AvatarColors(0, 137, 123),
            new AvatarColors(67, 160, 71), new AvatarColors(244, 81, 30), new AvatarColors(109, 76, 65),
            new AvatarColors(84, 110, 122)};

    final int red;
    final int green;
    final int blue;

    public AvatarColors(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int toColorInt() {
        return Color.rgb(red, green, blue);
    }

    /** The colour a fraction t (0..1) of the way from this one to other, as a colour int. */
    public int interpolate(AvatarColors other, float t) {
        return Color.rgb(Math.round(red + (other.red - red) * t), Math.round(green + (other.green - green) * t),
                Math.round(blue + (other.blue - blue) * t));
    }

    /** A null name gets the colour of "". */
    public static int colorFor(String name) {
        return PALETTE[Math.floorMod(name == null ? 0 : name.hashCode(), PALETTE.length)].toColorInt();
    }
}
