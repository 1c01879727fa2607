/*
 * Creates a Dialog subclass that only forwards a context and a theme resource.
 */
package com.dranero.security.view;

import android.app.Dialog;
import android.content.Context;

public class MyDialog extends Dialog{

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

}
