/*
 * Callback pair for horizontal swipes on a view, one per direction.
 */
package com.renrovan.tubik.ui.view;

import android.view.View;

public interface SwipeInterface {
	public abstract void onLeftToRight(View v);
	public abstract void onRightToLeft(View v);
}
