/*
 * Holds one banner's app id, portrait and landscape image URLs and paths, target URL and density,
 * as a serializable value. RepairBrokenFields restores defaults after loading, and equals compares
 * field by field.
 */
package com.taltabex.common;

import java.io.Serializable;

public 
class 	BannerInfo 
implements Serializable
{
	private static final long   serialVersionUID = 2553888713669927921L;
	private static final int    DEF_DPI 		 = 240;
	private static final String TAG 	   		 = "Banner info";
	
	public String appId 			= "";
	public String portraitUrl 	    = "";
	public String landscapeUrl 	    = "";
	public String portraitPath		= "";
	public String landscapePath		= "";
	public String targetUrl 	    = "";
	public int    dpi			    = DEF_DPI;
	
	/**
	 * A null source leaves the defaults: empty strings and 240 dpi.
	 */
	public BannerInfo(BannerInfo from)
	{
		if (from != null)
		{
			appId 			= from.appId;
			portraitPath	= from.portraitPath;
			portraitUrl 	= from.portraitUrl;
			landscapePath	= from.landscapePath;
			landscapeUrl 	= from.landscapeUrl;
			targetUrl 		= from.targetUrl;
			dpi 			= from.dpi;
		}
	}

	public BannerInfo()
	{}
	
	
	/**
	 * Replaces null strings with empty ones and a zero density with 240, so equals can compare
	 * without null checks.
	 */
	public void RepairBrokenFields()
	{
		if (appId == null) 			appId 			= "";
		if (portraitUrl == null)    portraitUrl 	= "";
		if (portraitPath == null)   portraitPath	= "";
		if (landscapeUrl == null) 	landscapeUrl 	= "";
		if (landscapePath == null) 	landscapePath	= "";
		if (targetUrl == null)		targetUrl 		= "";
		if (dpi == 0) 				dpi 			= DEF_DPI;
	}
	

	/**
	 * Compares all seven fields; o must be non-null.
	 */
	public boolean equals(BannerInfo o)
	{
		return 	    appId.equals(o.appId) 
				 && portraitUrl.equals(o.portraitUrl) 
				 && landscapeUrl.equals(o.landscapeUrl)
				 && portraitPath.equals(o.portraitPath) 
				 && landscapePath.equals(o.landscapePath) 
				 && targetUrl.equals(o.targetUrl) 
				 && dpi == o. dpi; 
	}
}
