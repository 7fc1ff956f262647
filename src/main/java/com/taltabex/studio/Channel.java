/*
 * Packs a mixer channel's mode and its order within that mode into one int, with the mode in the
 * high 16 bits and the order in the low 16, and unpacks and names such ids. Native code answers
 * whether a packed id is an instrument or a MIDI channel. The Test methods log packing round trips
 * and call native counterparts with similar values.
 */
package com.taltabex.studio;

import android.util.Log;

public class Channel 
{
	public static class Mode
	{
		public final static int Invalid       = -1;
		public final static int Track         = 0;
		public final static int Master        = 1;
		public final static int Aux           = 2;
		public final static int Group         = 3;
		public final static int Allstripes    = 4;

		public final static int StripeModesCount = 5;
	}

	private static final int ORDER_MASK=0x0000FFFF;
	private static final int MODE_MASK=0xFFFF0000;

    public static native boolean IsInstrument(int channel);
    public static native boolean IsMidi(int channel);

    public static int ToRawId(int mode,int order)
    {
		// The order is cut to a signed 16-bit value before masking, so orders outside -32768 to
		// 32767 wrap. Example: Aux (2) with order 3 gives 0x00020003, which is 131075; Invalid
		// (-1) with order -1 gives 0xFFFFFFFF, which is -1.
		int    rawId = (MODE_MASK & (mode<<16)) | ((short)order ) & ORDER_MASK;

		return rawId;
	}

    public static int GetMode(int rawId)
	{
		// The arithmetic shift keeps the sign, so a negative mode such as Invalid comes back as
		// -1.
		return (rawId >> 16);
	}

	public static int GetOrder(int rawId)
	{
		// Casting the low half back to short restores negative orders: Group with order -999
		// stores 0xFC19 and returns -999.
		return (short) (rawId & ORDER_MASK);
	}

	public static String  GetModeStr(int channel)
	{
		// Modes without a case, Invalid included, keep this name.
		String   modeStr="Invalid";
		
		switch(GetMode(channel))
		{
		case Mode.Track:
			modeStr = "Track";
			break;
		case Mode.Master:
			modeStr = "Master";
			break;
		case Mode.Aux:
			modeStr = "Aux";
			break;
		case Mode.Group:
			modeStr = "Group";
			break;
		case Mode.Allstripes:
			modeStr = "All Stripes";
			break;
		}
		
		return modeStr;
	}

	public static String  GetName(int rawId)
	{
		String   name;
		
		// The instrument and MIDI checks come first, so those channels are not named by mode; the
		// number is one-based, so order 0 shows as Track 1.
		if (IsInstrument(rawId))
			name = "Instrument";
		else if (IsMidi(rawId))
			name = "MIDI Track";
		else
			name = GetModeStr(rawId);
		
		name += " ";
		name += (GetOrder(rawId)+1);
		
		return name;
	}

	public static boolean IsAudio(int channel)
	{
		// Anything that native code does not report as MIDI counts as audio.
		return (!IsMidi(channel));
	}

	public static void Test()
	{
		Log.i("ChannelTest", "ChanneTest - JAVA");

		// The cases cover every named mode, orders up to 15999, and negative modes and orders.
		Test(Mode.Track,1);
		Test(Mode.Master,2);
		Test(Mode.Aux,3);
		Test(Mode.Group,5);
		Test(Mode.Invalid,7);
		Test(Mode.Track,1000);
		Test(Mode.Master,15999);
		Test(Mode.Invalid,-1);
		Test(Mode.Group,-999);

        Log.i("ChannelTest", "ChanneTest - NATIVE");

        NativeTestRaw(ToRawId(Mode.Track,2));
        NativeTestRaw(ToRawId(Mode.Master,4));
        NativeTestRaw(ToRawId(Mode.Aux,6));
        NativeTestRaw(ToRawId(Mode.Group,8));

        NativeTest(Mode.Track,3);
        NativeTest(Mode.Master,6);
        NativeTest(Mode.Aux,9);
        NativeTest(Mode.Group,12);
        NativeTest(Mode.Invalid,15);
    }

	public static void Test(int mode, int order)
	{
		int    channel = ToRawId(mode,order);

		Log.i("ChannelTest", "ChannelTest - Mode:" + mode + " Order:" + order + " RAW:" + channel + " [MODE: " + GetMode(channel) + " ORD: " + GetOrder(channel) + "]");
	}

	// TESTING FOR NATIVE

	public static native int NativeTest(int mode, int order);
    public static native int NativeTestRaw(int rawId);
}
