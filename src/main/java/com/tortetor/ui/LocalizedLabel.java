/*
 * A text view whose text comes from TorteTor.getLocalizedString: a non-empty localizedText
 * attribute is looked up at inflation, and setLocalizedText looks up later keys.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tortetor.utils.TorteTor;

public class LocalizedLabel extends AppCompatTextView {
    public String localizedKey = "";

    public LocalizedLabel(Context context, AttributeSet attrs) {
        super( context, attrs );

        localizedKey = attrs.getAttributeValue( "http://schemas.android.com/apk/res-auto", "localizedText");

        // getAttributeValue gives null when the attribute is absent, replacing the empty default;
        // the text from XML then stays.
        if (localizedKey == null) {
            return;
        }

        if (!localizedKey.equals("")) {
            super.setText( TorteTor.getLocalizedString(context, localizedKey) );
        }
    }

    public void setLocalizedText(String key) {
        super.setText( TorteTor.getLocalizedString(getContext(), key) );
    }
}
