/*
 * Builds a dialog from the bindtach_dialog layout and wires its two buttons in onCreate. Every
 * constructor keeps the passed context, which the yes handler later uses both to read preferences
 * and to start the activity.
 */
package com.dranero.security.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.activity.BindChezaiyi;

/**
 * A two-button dialog. The yes button opens BindChezaiyi for the selected car, and both buttons
 * close the dialog.
 */
public class BindTachDialog extends Dialog{
	private Context context;
	public BindTachDialog(Context context) {
		super(context);
		this.context=context;

	}

	public BindTachDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context=context;
	}
	public BindTachDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindtach_dialog);
		TextView btn_yes=(TextView)findViewById(R.id.binddialog_btn_yes);
		TextView btn_no=(TextView)findViewById(R.id.binddialog_btn_no);
		btn_yes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(context,BindChezaiyi.class);
				// The selected car id is also the name of that car's preferences file, so it is
				// passed under "filename". It is null when no car has been selected.
				i.putExtra("filename", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectcarid", null));
				context.startActivity(i);
				// dismiss runs after startActivity, so the dialog closes once the launch has been
				// requested.
				dismiss();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		
	}
}
