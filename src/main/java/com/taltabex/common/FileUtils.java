package com.taltabex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils
{
	/**
	 * Folders first, then the files whose extension is listed (all files when the list is empty),
	 * each group sorted by name.
	 */
	public static List<File> getFileList(String path, List<String> extensions)
	{
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		// listFiles gives null when the path is not a readable folder; the result is then an empty
		// list.
		File[] content = new File(path).listFiles();
		if (content != null)
		{
			// Sorting once before splitting keeps both groups in File order, because the split
			// preserves order.
			Arrays.sort(content);
			for (File f : content)
			{
				// Only the file's extension is lowercased, so listed extensions must be lowercase:
				// "A.WAV" matches "wav".
				if (f.isDirectory())
					folders.add(f);
				else if (extensions.isEmpty() || extensions.contains(getExtension(f.getName()).toLowerCase()))
					files.add(f);
			}
		}
		folders.addAll(files);
		return folders;
	}

	public static File getFile(String path)
	{
		return new File(path);
	}

	public static boolean deleteFile(String path)
	{
		// A null path gives false instead of throwing.
		return path != null && new File(path).delete();
	}

	/**
	 * The text after the last dot of the file name, "" when there is none.
	 */
	public static String getExtension(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// "a/take.1.wav" gives "wav". "/x.y/notes" gives "", since the folder's dot is dropped by
		// getName.
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String GetFileNameWithoutExtension(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// "a/take.1.wav" gives "take.1"; a name without a dot comes back whole.
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * Downloads an image drawn for the given dpi, scaled to the screen's density; null on failure.
	 */
	public static Bitmap getBitmapFromURL(String url, int dpi)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The image is scaled by target / source density: drawn for 160 dpi on a 480 dpi
			// screen, it decodes three times as large.
			options.inDensity = dpi;
			options.inTargetDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			// decodeStream gives null for data it cannot decode, and that null is returned as is.
			return bitmap;
		}
		catch (Exception e)
		{
			Dbg.e("FileUtils", "Can't get bitmap from " + url + ": " + e);
			return null;
		}
	}

	public static boolean SaveBitmapAsPng(Bitmap bitmap, String path)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 is ignored.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return ok;
		}
		catch (Exception e)
		{
			Dbg.e("FileUtils", "Can't save bitmap to " + path + ": " + e);
			return false;
		}
	}
}
