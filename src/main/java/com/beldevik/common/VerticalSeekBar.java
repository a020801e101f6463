/*
 * Adds nothing to SeekBar, and with no constructor taking layout attributes it can only be created
 * from code.
 */
package com.beldevik.common;

import android.content.Context;
import android.widget.SeekBar;

/**
 * A seek bar for the equalizer bands; MainActivity only declares a field of this type.
 */
public class VerticalSeekBar extends SeekBar {
	public VerticalSeekBar(Context context) {
		super(context);
	}
}
