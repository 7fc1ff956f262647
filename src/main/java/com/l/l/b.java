package com.l.l;

import android.content.Context;

public class b
{

  


	public static native void b(Context paramContext);
}
