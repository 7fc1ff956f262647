package com.l.l;

import android.graphics.drawable.GradientDrawable;

class b$3 extends GradientDrawable
{
  public GradientDrawable getIns(int paramInt1, int paramInt2)
  {
    setCornerRadius(paramInt1);
    setColor(paramInt2);
    return this;
  }
}
