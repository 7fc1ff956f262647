/*
 * Shows one banner in a host layout: either an AdMob view or an in-house image that opens a store
 * page or URL when tapped. Create stores the activity, layout and cache directory, loads the
 * cached banner list and last app id from preferences, and starts creation. If the mode is
 * UNKNOWN, a background request asks a server. Its key=value lines set the mode and the fields of
 * current, and then an AdMob view is built or in-house bitmaps are taken from cache or downloaded.
 * Failures fall back to a cached or bundled image. The creating and visible flags are shared with
 * the async callbacks: creating stops duplicate work, and visible makes late results be dropped.
 */
package com.taltabex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.taltabex.tuner.pro.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * onClick serves the in-house ImageViews, since both in-house creation paths register this object
 * as their click listener.
 */
public class AdsBanner implements AdListener, View.OnClickListener
{
    /**
     * UNKNOWN means the server is asked first. SetParameter maps "admode=inhouse" to IN_HOUSE and
     * any other admode value to ADMOB.
     */
    public static enum Mode
    {
        UNKNOWN,
        ADMOB,
        IN_HOUSE
    }

    private static final String TAG = "Ads Banner";
    private static final String PREF_LAST_APPID = "preferences_last_banner_appid";
    private static final String PREF_BANNERS_CACHE = "preferences_banners_cache";
    private static final String DEFAULT_APPID = "com.taltabex.studio";    
    /**
     * Public, and also changed through SetMode and by server responses.
     */
    public Mode mode = Mode.UNKNOWN;
    /**
     * Persisted list of known banners. LoadPreferences makes it non-null, which
     * GetFromBannersCache depends on.
     */
    private ArrayList<BannerInfo> banners = null;
    /**
     * Banner being built or shown; filled from the cache, then from server parameters, then given
     * file paths by the downloader.
     */
    private BannerInfo current = null;
    /**
     * Non-null once a banner view exists; the creation methods return early when it is set, so
     * only one view is added to the layout.
     */
    private View theView = null;
    private String cachePath = null;
    Activity activity = null;
    ViewGroup layout = null;
    /**
     * True from StartCreation until a view is built or an async result is dropped, so Show and
     * StartCreation don't launch a second request or download.
     */
    private boolean creating = false;
    /**
     * Last requested visibility; the async callbacks check it and skip building a banner that was
     * hidden meanwhile.
     */
    private boolean visible = false;

    public static enum PlayTarget
    {
        STUDIO,
        STUDIO_PRO
    }

    /**
     * A call while a view exists is ignored. The trailing slash lets the downloader append file
     * names directly. Show cannot create anything before this runs, because StartCreation needs
     * activity, layout and cachePath.
     */
    public void Create(Activity activity, ViewGroup layout, String cacheDir)
    {
        if (theView != null)
            return;
        this.activity = activity;
        this.layout = layout;
        this.cachePath = cacheDir + "/";
        LoadPreferences();        
        StartCreation();
    }

    /**
     * mode, banners, current and cachePath are kept, so a later Create with a known mode skips the
     * server query.
     */
    public void Destroy()
    {
        if (theView != null)
        {
            layout.removeView(theView);
            if (theView instanceof AdView)
                ((AdView) theView).destroy();
        }
        visible = false;
        creating = false;
        theView = null;
        activity = null;
        layout = null;
    }

    public Mode GetMode()
    {
        return mode;
    }

    public boolean IsValid()
    {
        return theView != null;
    }

    public void SetMode(Mode newMode)
    {
        // The message shows the previous mode, because it is built before the assignment.
        Dbg.i(TAG, "bannermode setmode" + mode);
        mode = newMode;
    }

    /**
     * GONE, unlike INVISIBLE, frees the banner's layout space. Hiding with no view only records
     * visible=false, which makes a pending async result be discarded.
     */
    public void Show(boolean doShow)
    {
        if (theView != null)
        {
            int vis = doShow ? View.VISIBLE : View.GONE;
            theView.setVisibility(vis);
        }
        else
        {
            // no banner view yet: start creating one
            if (doShow && !creating)
                StartCreation();
        }
        visible = doShow;
    }

    /**
     * Compares with BannerInfo.equals, not by app id. In ADMOB mode it always reports false.
     */
    private boolean IsBannerCached(BannerInfo bi)
    {
        if (mode == Mode.ADMOB)
            return false;
        
        if (banners == null || banners.isEmpty())
            return false;
        for (BannerInfo b : banners)
        {
            if (b.equals(bi))
            {
            	Dbg.d(TAG,"bannermode banner already cached");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for null, in ADMOB mode, or when an equal entry exists. An entry with the same
     * appId is updated in place; otherwise a new BannerInfo built from bi is appended.
     */
    private boolean AddToBannersCache(BannerInfo bi)
    {
        boolean ret = false;
        if (bi == null)
            return false;
        if (mode == Mode.ADMOB)
            return false;
        if (IsBannerCached(bi))
            return false;
        BannerInfo b = GetFromBannersCache(bi.appId);
        if (b != null) // update this entry
        {
            // The old image files are deleted before their paths are replaced, so the cache
            // directory doesn't keep superseded bitmaps.
            FileUtils.deleteFile(b.landscapePath);
            FileUtils.deleteFile(b.portraitPath);
            b.landscapeUrl = bi.landscapeUrl;
            b.portraitUrl = bi.portraitUrl;
            b.landscapePath = bi.landscapePath;
            b.portraitPath = bi.portraitPath;
            b.targetUrl = bi.targetUrl;
            b.dpi = bi.dpi;
            ret = true;
        }
        else ret = banners.add(new BannerInfo(bi));
        return ret;
    }

    /**
     * Linear search returning the first entry with this appId; every stored entry needs a non-null
     * appId, because equals is called on it.
     */
    private BannerInfo GetFromBannersCache(String appId)
    {
        for (int i = 0; i < banners.size(); ++i)
        {
            if (banners.get(i).appId.equals(appId))
                return banners.get(i);
        }
        return null;
    }

    /**
     * Smart banner filling the width; the two registered test devices get test ads. It clears
     * creating once the view is in the layout.
     */
    private void CreateAdmobView()
    {
        if (theView == null && activity != null)
        {
            AdView admobView = new AdView(activity, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            admobView.setLayoutParams(params);
            AdRequest adRequest = new AdRequest();

            adRequest.addTestDevice("YOUR_TEST_DEVICE_ID_1");
            adRequest.addTestDevice("YOUR_TEST_DEVICE_ID_2");

            admobView.loadAd(adRequest);
            theView = admobView;
            AddToLayout();

            creating = false;
        }
    }

    /**
     * Shows the bitmap saved for the current orientation, then records current in the cache and
     * saves preferences, so a later start can reuse the files without downloading.
     */
    private void CreateInHouseBanner()
    {
        if (activity == null || theView != null)
            return;
        {
            ImageView inHouseBanner = new ImageView(activity);

            // For example, a device held upright decodes current.portraitPath; otherwise,
            // including when there is no activity, landscapePath is used.
            String bitmapPath = IsOrientationPortrait() ? current.portraitPath : current.landscapePath;
            Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
            inHouseBanner.setImageBitmap(bitmap);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // CENTER_INSIDE with adjustViewBounds scales the image down to the full width while
            // the view's height follows the image's aspect ratio.
            inHouseBanner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            inHouseBanner.setAdjustViewBounds(true);
            inHouseBanner.setLayoutParams(params);

            inHouseBanner.setOnClickListener(this);
            theView = inHouseBanner;

            AddToLayout();
            AddToBannersCache(current);
            creating = false;
            SavePreferences();
        }
    }

    /**
     * Fallback after a server error or a failed download. It reuses the cached entry for
     * current.appId when both of its files exist, otherwise it uses the bundled drawable for the
     * orientation.
     */
    private void CreateLocalInHouseBanner()
    {
        if (activity == null || theView != null)
            return;
        {
            BannerInfo local = GetFromBannersCache(current.appId);
            if (local != null && DoBannerBitmapsExist(local))
            {
                // current is replaced by a copy of the cached entry, so CreateInHouseBanner reads
                // paths that exist on disk.
                current = new BannerInfo(local);
                CreateInHouseBanner();
            }
            else
            {
                // In this branch current is left as it is, so a tap still uses its appId or
                // targetUrl.
                ImageView inHouseBanner = new ImageView(activity);
                int resid = IsOrientationPortrait() ? R.drawable.banner_studio_portrait : R.drawable.banner_studio_landscape;
                inHouseBanner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                inHouseBanner.setAdjustViewBounds(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                inHouseBanner.setLayoutParams(params);
                inHouseBanner.setImageResource(resid);
                inHouseBanner.setOnClickListener(this);
                theView = inHouseBanner;
                creating = false;
                AddToLayout();
            }
        }
    }

    private boolean IsOrientationPortrait()
    {
        if (activity == null)
            return false;
        Configuration config = activity.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * If either file is missing, the entry counts as unusable, which leads to a download or the
     * bundled fallback.
     */
    private boolean DoBannerBitmapsExist(BannerInfo info)
    {
        return FileUtils.getFile(info.portraitPath).exists() && FileUtils.getFile(info.landscapePath).exists();
    }

    /**
     * Runs off the UI thread and downloads portrait first, then landscape, at current.dpi. Each
     * image is saved as a PNG and its path is written into current. Any failure returns false,
     * possibly after the portrait path was already updated.
     */
    private class ImageDownloader extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Bitmap bitmap = FileUtils.getBitmapFromURL(current.portraitUrl, current.dpi);

            if (bitmap == null)
            {
                return false;
            }
            else
            {
                // The file name is the last URL segment: for example, ".../img/p.png" becomes
                // cachePath + "p.png".
                String[] urlparts = current.portraitUrl.split("/");
                current.portraitPath = cachePath + urlparts[urlparts.length - 1];
                if (!FileUtils.SaveBitmapAsPng(bitmap, current.portraitPath))
                    return false;

            }

            bitmap = FileUtils.getBitmapFromURL(current.landscapeUrl, current.dpi);

            if (bitmap == null)
            {
                return false;
            }
            else
            {
                String[] urlparts = current.landscapeUrl.split("/");
                current.landscapePath = cachePath + urlparts[urlparts.length - 1];
                if (!FileUtils.SaveBitmapAsPng(bitmap, current.landscapePath))
                    return false;

            }

            return true; // both bitmaps downloaded and saved
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the UI thread, so creating views in the handler is allowed.
            OnBannersDownloadOver(result.booleanValue());
        }
    }

    /**
     * If the banner was hidden during the download, it only clears creating, and a later
     * Show(true) restarts creation.
     */
    private void OnBannersDownloadOver(boolean success)
    {
        if (!visible)
        {
            creating = false;
            return;
        }

        if (success)
        {
            // create in house banner
            CreateInHouseBanner();
        }
        else
        {
            // banners can't be loaded, try and create a default one
            CreateLocalInHouseBanner();
        }
    }

    /**
     * The cache is used only when an equal entry is stored and both of its files exist; anything
     * else triggers a download.
     */
    private void StartInHouseBannerCreation()
    {
        if (theView != null || activity == null)
            return;

        if (IsBannerCached(current) && DoBannerBitmapsExist(current))
        {
            CreateInHouseBanner();
        }
        else
        {
            // download banners
            new ImageDownloader().execute();
        }
    }

    private void LoadPreferences()
    {
        // Nothing stored gives null, which is replaced by an empty list.
        banners = (ArrayList<BannerInfo>) PrefManager.LoadObject(PREF_BANNERS_CACHE);
        if (banners == null)
        {
            banners = new ArrayList<BannerInfo>();
        }
        // Without a saved id, DEFAULT_APPID is used. If the cache has no entry for it, current
        // gets only that appId.
        String lastappid = PrefManager.LoadString(PREF_LAST_APPID, DEFAULT_APPID);
        BannerInfo last = GetFromBannersCache(lastappid);
        if (last == null)
        {
            Dbg.i(TAG, "no banner info in the banners cache for appid" + lastappid);
            current = new BannerInfo();
            current.appId = lastappid; // at least we have that
        }
        else
        {
            current = new BannerInfo(last);
        }
    }

    private void SavePreferences()
    {
        // The whole list and current.appId are saved, so the next LoadPreferences starts from the
        // banner shown last.
        PrefManager.SaveObject(banners, PREF_BANNERS_CACHE);
        PrefManager.SaveString(PREF_LAST_APPID, current.appId);
    }

    /**
     * "InfoError" is the single failure marker from GetBannerInfoFromServer. A response without an
     * admode line leaves mode UNKNOWN, which takes the in-house branch below.
     */
    private void SetupBanner(String response)
    {
        if (!visible)
        {
            creating = false;

            return;
        }
        if (response.equals("InfoError"))
        {
            CreateLocalInHouseBanner();
            return;
        }
        String[] splited = response.split("\n");

        for (String s : splited)
        {
            SetParameter(s);
        }

        if (Mode.ADMOB == mode)
        {
            CreateAdmobView();
        }
        else
        {
            StartInHouseBannerCreation();
        }
    }

    private void SetParameter(String parameter)
    {
        String[] components = parameter.split("=", 2);

        if (components.length != 2)
        {
            Dbg.e(TAG, "AdsBanner: malformed parameter string");
            return;
        }

        if (components[0].equals("admode"))
        {
            mode = components[1].equals("inhouse") ? Mode.IN_HOUSE : Mode.ADMOB;
        }
        else if (components[0].equals("adurlportrait"))
        {
            current.portraitUrl = components[1];
        }
        else if (components[0].equals("adurllandscape"))
        {
            current.landscapeUrl = components[1];
        }
        else if (components[0].equals("targeturl"))
        {
            current.targetUrl = components[1];
        }
        else if (components[0].equals("playstoreid"))
        {
            current.appId = components[1];
        }
        else if (components[0].equals("dpi"))
        {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
            // caught here.
            current.dpi = Integer.parseInt(components[1]);
        }
        else
        {
            Dbg.e(TAG, "Ads banner: unsupported parameter");
        }
        
        // Logged for supported and unsupported keys alike.
        Dbg.msg(components[0] + " | " + components[1]);
    }

    /**
     * Background query sending the package name, screen width, height and dpi category as query
     * parameters of a POST with no body.
     */
    class GetBannerInfoFromServer extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... param)
        {
            if (activity == null)
                return "InfoError";

            String response = "";

            DefaultHttpClient client = new DefaultHttpClient();

            String url = "http://banner-host.example/iosads.php?";
            String platform = "android";
            String clientIdParam = "&clientid=" + activity.getPackageName();
            String widthParam = "&width=" + RenderingUtils.GetScreenWidth();
            String heightParam = "&height=" + RenderingUtils.GetScreenHeight();
            String dpiParam = "&dpi=" + RenderingUtils.GetDpiCategory();

            url = url + "platform=" + platform + clientIdParam + widthParam + heightParam + dpiParam;

            HttpPost hp = new HttpPost(url);

            try
            {
                // client.execute blocks, which is why this runs in doInBackground.
                response = EntityUtils.toString(client.execute(hp).getEntity());
                Dbg.d("Task", response);
            }
            catch (ClientProtocolException e)
            {
                response = "InfoError";
                e.printStackTrace();
            }
            catch (IOException e)
            {
                response = "InfoError";
                e.printStackTrace();
            }

            // An empty body is turned into "InfoError" as well, so SetupBanner handles all
            // failures through one check.
            if (response.isEmpty())
                response = "InfoError";
            return response;
        }

        protected void onPostExecute(String result)
        {
            SetupBanner(result);
        }
    }

    void AskServerWhatToDo()
    {        
        // Each call starts a new task; StartCreation's creating flag keeps this to one pending
        // request.
        new GetBannerInfoFromServer().execute();
    }

    /**
     * Needs the fields set by Create. Setting creating before dispatching blocks re-entry until
     * the view exists or a callback drops the result.
     */
    private void StartCreation()
    {
        if (activity == null || layout == null || cachePath == null)
        {
            Dbg.e(TAG, "Ads banner error: can't start creation");
            return;
        }
        if (creating)
            return;
        creating = true;
        // Marks the banner as wanted, so async callbacks go ahead unless Show(false) arrives
        // first.
        visible = true;
        if (Mode.UNKNOWN == mode)
        {
            AskServerWhatToDo();
        }
        else if (Mode.ADMOB == mode)
        {
            CreateAdmobView();
        }
        else
        {
            StartInHouseBannerCreation();
        }
    }

    private void AddToLayout()
    {
        // Without a layout, theView is still set but never attached.
        if (layout != null)
            layout.addView(theView);
    }

    /**
     * A non-empty appId wins over targetUrl. The market: URI needs an app that handles it, and
     * when none does, the store's web page is opened instead.
     */
    @Override
    public void onClick(View v)
    {
        if (activity != null)
        {
            if (current.appId != null && !current.appId.isEmpty())
            {
                try
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + current.appId)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + current.appId)));
                }
            }
            else if (current.targetUrl != null && !current.targetUrl.isEmpty())
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(current.targetUrl)));
            }
            else
            {
                Dbg.e(TAG, "No app id / target url for the banner. Doing nothing.");
                return;
            }
        }
    }

    /**
     * The AdListener callbacks only log and change no state.
     */
    @Override
    public void onDismissScreen(Ad ad)
    {
    	Dbg.msg("ADS On Dismiss" );
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error)
    {
    	Dbg.msg("ADS On Failed To Receive Ad" );
    }

    @Override
    public void onLeaveApplication(Ad ad)
    {
    	Dbg.msg("ADS On Leave Application" );
    }

    @Override
    public void onPresentScreen(Ad ad)
    {
    	Dbg.msg("ADS On Present Screen" );
    }

    @Override
    public void onReceiveAd(Ad ad)
    {
    	Dbg.msg("ADS On RECEIVE ADD" );
    }
}
