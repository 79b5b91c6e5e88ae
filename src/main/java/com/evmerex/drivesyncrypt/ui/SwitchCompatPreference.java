/*
 * Adds no behavior: both constructors pass straight to SwitchPreference, and the AttributeSet one
 * is the constructor used when the preference is inflated from XML.
 */
package com.evmerex.drivesyncrypt.ui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The switch preference that settings.xml uses for "notifications".
 */
public class SwitchCompatPreference extends SwitchPreference {

    public SwitchCompatPreference(Context context) {
        super(context);
    }

    public SwitchCompatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
