package com.l.l;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

class b$5
  implements View.OnClickListener
{
  private final AlertDialog alert;
  private final Context context;

  b$5(AlertDialog paramAlertDialog, Context paramContext)
  {
    this.alert = paramAlertDialog;
    this.context = paramContext;
  }

  public void onClick(View v)
  {
    this.alert.dismiss();
    this.context.getSharedPreferences("", 0).edit().putBoolean("", false).commit();
  }
}
