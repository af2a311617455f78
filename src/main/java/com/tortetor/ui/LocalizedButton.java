/*
 * A button whose text comes from TorteTor.getLocalizedString: at inflation a non-empty
 * localizedText attribute replaces the XML text, and setLocalizedText swaps it by key later. The
 * attribute set is read without a null check, so the constructor relies on XML inflation supplying
 * one.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.tortetor.utils.TorteTor;

public class LocalizedButton extends AppCompatButton {
    public final String localizedKey;

    public LocalizedButton(Context context, AttributeSet attrs) {
        super( context, attrs );

        localizedKey = attrs.getAttributeValue( "http://schemas.android.com/apk/res-auto", "localizedText");

        if (localizedKey != null && !localizedKey.equals("")) {
            super. setText( TorteTor.getLocalizedString(context, localizedKey) );
        }
    }

    public void setLocalizedText(String key) {
        super.setText(TorteTor.getLocalizedString(getContext(), key));
    }
}
