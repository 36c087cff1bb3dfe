/*
 * Adds nothing to ImageButton; each constructor passes straight to the matching super constructor.
 */
package kr.braronex.app.no1hsk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The ImageButton the layouts name for their image buttons.
 */
public class XImageButton extends ImageButton {

	public XImageButton(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this form with the XML attributes.
	 */
	public XImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
