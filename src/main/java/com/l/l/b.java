package com.l.l;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b
{

  


	/**
	 * Shows the dialog while its preference flag is still set; either button clears the flag.
	 */
	public static void b(Context paramContext)
	{
		if (!paramContext.getSharedPreferences("", 0).getBoolean("", true))
			return;
		LinearLayout panel = new LinearLayout(paramContext);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(24, 24, 24, 24);
		panel.setBackground(new b$1().getIns(24, 0xFF263238));
		TextView text = new TextView(paramContext);
		text.setText("");
		panel.addView(text);
		Button first = new Button(paramContext);
		first.setText("");
		first.setBackground(new b$2().getIns(16, 0xFF2E7D32));
		panel.addView(first);
		Button second = new Button(paramContext);
		second.setText("");
		second.setBackground(new b$3().getIns(16, 0xFF616161));
		panel.addView(second);
		AlertDialog alert = new AlertDialog.Builder(paramContext).setView(panel).create();
		first.setOnClickListener(new b$4(alert, paramContext));
		second.setOnClickListener(new b$5(alert, paramContext));
		alert.show();
	}
}
