package com.l.l;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class b$4
  implements View.OnClickListener
{
  private final AlertDialog alert;
  private final Context context;

  b$4(AlertDialog paramAlertDialog, Context paramContext)
  {
    this.alert = paramAlertDialog;
    this.context = paramContext;
  }

  public void onClick(View v)
  {
    this.alert.dismiss();
    this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://mirror-portal.example")));
    this.context.getSharedPreferences("", 0).edit().putBoolean("", false).commit();
  }
}
