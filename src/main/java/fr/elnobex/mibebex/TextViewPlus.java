/*
 * A TextView subclass with no added behaviour: each of its three constructors passes its arguments
 * unchanged to the matching TextView constructor.
 */
package fr.elnobex.mibebex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the screens' title bars.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
