package com.l.l;

import android.content.Context;

import np.dcc.protect.EntryPoint;

public class b
{
	static {
		EntryPoint.stub(20);
	}

  


	public static native void b(Context paramContext);
}
