/*
 * Builds a one-time prompt in code: a vertical panel with a rounded background holds a text and
 * two buttons, and it is shown in an AlertDialog. Whether it appears depends on a boolean in
 * private preferences that defaults to true. Each button dismisses the dialog and writes false, so
 * later calls return at once. The first button also starts a view intent for a fixed web address.
 */
package com.l.l;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LinkDialog
{
	/**
	 * getIns sets up this drawable itself and returns it, so each view needs its own new instance;
	 * sharing one would let a later setColor recolour every view that uses it.
	 */
	private static class RoundedBackground extends GradientDrawable
	{
		public GradientDrawable getIns(int cornerRadius, int color)
		{
			setCornerRadius(cornerRadius);
			setColor(color);
			return this;
		}
	}


	/**
	 * Shows the dialog while its preference flag is still set; either button clears the flag.
	 */
	public static void ShowOnce(final Context context)
	{
		// The flag defaults to true, so the first call shows the dialog. Closing the dialog
		// without a button writes nothing, so the dialog shows again on the next call.
		if (!context.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("", true))
			return;
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(24, 24, 24, 24);
		panel.setBackground(new RoundedBackground().getIns(24, 0xFF263238));
		TextView text = new TextView(context);
		text.setText("");
		panel.addView(text);
		Button first = new Button(context);
		first.setText("");
		first.setBackground(new RoundedBackground().getIns(16, 0xFF2E7D32));
		panel.addView(first);
		Button second = new Button(context);
		second.setText("");
		second.setBackground(new RoundedBackground().getIns(16, 0xFF616161));
		panel.addView(second);
		// Declared final so both click listeners can dismiss it.
		final AlertDialog alert = new AlertDialog.Builder(context).setView(panel).create();
		first.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.dismiss();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mirror-portal.example")));
				context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("", false).commit();
			}
		});
		second.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.dismiss();
				context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("", false).commit();
			}
		});
		alert.show();
	}
}
