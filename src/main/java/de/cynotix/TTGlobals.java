/*
 * Holds the app's process-wide state as static fields on the Application subclass and offers
 * static helpers for file paths, connectivity, dates and the horizontal fragment strip. initialize
 * must run first: it sets sBasePath, which every path helper builds on, and it reads settings
 * through sTabtoolDB, which must already be assigned. The fragment helpers share three fields:
 * sMainScreenFragments, the sScreen container and the sFragmentIndex counter.
 * createFragmentContainer adds a FrameLayout whose id is the current counter.
 * removeHiddenFragments and resetProject remove fragments and their containers and decrement that
 * counter, so the list, the views and the counter must stay in step.
 */
package de.cynotix;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.MediaColumns;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.config.TTCShortcut;
import de.cynotix.database.TTDatabase;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMMarker;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMReport;
import de.cynotix.project.TTMSignature;
import de.cynotix.project.TTMUser;
import de.cynotix.project.TTMVideo;
import de.cynotix.utils.TTFile;
import de.cynotix.view.TTVDateTimePicker;
import de.cynotix.view.TTVGpsPosition;
import de.cynotix.view.TTVProjects;
import de.cynotix.view.TTVTimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TTGlobals extends Application
{
    /**
     * Request codes for single capture or pick actions take the 100 range, multiple picks 111 and
     * 112, editing 200 and map positioning 300, so each action has a distinct value.
     */
    public static final int ACTION_IMAGE_CAPTURE = 100;
    public static final int ACTION_IMAGE_PICK = 101;
    public static final int ACTION_DOCUMENT_PICK = 102;
    public static final int ACTION_AUDIO_RECORD = 103;
    public static final int ACTION_AUDIO_PICK = 104;
    public static final int ACTION_VIDEO_CAPTURE = 105;
    public static final int ACTION_VIDEO_PICK = 106;
    public static final int ACTION_SIGNATURE_CAPTURE = 107;
    public static final int ACTION_SKETCH_CAPTURE = 108;

    public static final int ACTION_IMAGE_PICK_MULT = 111;
    public static final int ACTION_DOCUMENT_PICK_MULT = 112;

    public static final int ACTION_IMAGE_EDIT = 200;
    public static final int ACTION_MAP_POSITION = 300;

    public final static String TAG = "TABTOOL";
    public final static String TABTOOL_DB = "tabtool.db";
    public final static int TABTOOL_DB_VERSION = 4;
    public static final int SCROLL_DURATION = 400;

    /**
     * All five formats use the device locale; the MMMM patterns print the full month name in that
     * language, the others are numeric.
     */
    public static final SimpleDateFormat DF_PROJECT = new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DF_ASSET = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DF_DATE_TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DF_DATE = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    public static final SimpleDateFormat DF_DEADLINE = new SimpleDateFormat("dd. MMMM yyyy", Locale.getDefault());

    public static DisplayMetrics sDisplayMetrics;
    public static String sNotificationToken = null;

    public static TTMPackage sSelPackage;
    public static TTMUser sSelUser;
    public static TTMProject mSelProject;

    public static TTMReport mSelReport;
    public static TTMAtom mSelAtom;
    public static TTMDocument mSelDocument;
    public static TTMFile mSelFile;
    public static TTMPicture mSelPicture;
    public static TTMAudio mSelAudio;
    public static TTMVideo mSelVideo;
    public static TTMSignature mSelSignature;
    public static TTMFile mSketchFile;
    public static TTMPicture mSketchTemplate;
    public static TTMPicture mLastSketchTemplate;
    public static TTMMarker mSelMarker;
    public static TTMFile mMarkerFile;
    public static List<TTMFile> mFileMarker;
    public static TTMPicture mMarkerTemplate;
    public static TTMPicture mLastMarkerTemplate;

    public static TTCFolder mSelFolder;

    public static TTCFileType mSelFileType;
    /**
     * The file type used as a reference, as opposed to the selected file type above.
     */
    public static TTCFileType mRefFileType;    // FileType for reference
    public static TTCFileType mTemplateFileType;

    public static HashMap<String, String> sSettings;

    public static boolean isTablet;

    public static TTVProjects sScreenScroll;
    public static LinearLayout sScreen;
    public static List<Fragment> sMainScreenFragments;  // List of Fragments

    public static TTDatabase sTabtoolDB;

    public static String sBasePath;                   // /data/data/<package>/files
    public static String sVersion;
    public static String sLanguage;
    public static String sActUserId;

    public static Activity sActivity;
    /**
     * Starts at 1 and becomes the view id of the next container from createFragmentContainer;
     * removals decrement it.
     */
    public static int sFragmentIndex = 1;
    public static boolean isNewStructureVersion;
    public static boolean isNewStructure = false;
    public static boolean isMigration = false;
    public static boolean hasWriteExternalPermission = false;
    public static boolean hasRecordAudioPermission = false;

    public static TTCShortcut sPrevShortcut;
    public static int sPrevShortcutIndex = -1;
    public static View sPrevShortcutView;

    public static Timer mTimer;
    public static Activity mSelActivity;
    public static EditText mSelPositionField;
    public static TTVGpsPosition mSelGpsPosition;

    public static TTMFile mLastSelFile;

    public static ProgressDialog sProgressDialog;
    public static String mPath;
    public static Matrix mMatrix;

    public static boolean onePackageOnly;

    public final static String BROADCAST_SETTINGS_ACTION = "SETTINGS_BROADCAST";

    public final static String BROADCAST_PIN_ACTION = "PIN_BROADCAST";
    public final static String BROADCAST_RESET_ACTION = "RESET_BROADCAST";

    public final static String BROADCAST_SYNC_ACTION = "SYNC_BROADCAST";
    public final static String BROADCAST_SYNC_POST_ACTION = "SYNC_POST_BROADCAST";
    public final static String BROADCAST_SYNC_ALL_ACTION = "SYNC_ALL_BROADCAST";

    // Project Sync
    public final static String BROADCAST_SYNC_PROJECT_START = "BROADCAST_SYNC_PROJECT_START";
    public final static String BROADCAST_SYNC_PROJECT_END = "BROADCAST_SYNC_PROJECT_END";

    // Config Sync
    public final static String BROADCAST_SYNC_CONFIG_START = "BROADCAST_SYNC_CONFIG_START";
    public final static String BROADCAST_SYNC_CONFIG_END = "BROADCAST_SYNC_CONFIG_END";

    // Date and time pickers
    public static TTVTimePicker mDuration;
    public static TTVDateTimePicker mEndtime;
    public static TTVDateTimePicker mStarttime;


    /**
     * Order matters: sBasePath is set before anything that builds paths, and the TabTool folder is
     * created so user, package and entity folders have a parent. sTabtoolDB is dereferenced at the
     * end, so a null database throws a NullPointerException after the other fields are already
     * set.
     */
    public static void initialize(Context context)
    {
        sBasePath = context.getFilesDir().getPath();

        TTFile file = new TTFile(TTGlobals.sBasePath);
        file.setExternalPermission();

        file = new TTFile(TTGlobals.sBasePath+"/TabTool/");
        if(!file.exists()) file.mkdirs();

        isTablet = TTGlobals.isTablet(context);
        sLanguage = Locale.getDefault().getLanguage();
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // sVersion becomes "android-" plus the integer version code, for example "android-314"
            // when the code is 314; isNewStructure turns true from code 170 upward.
            sVersion = "android-" + pinfo.versionCode;
            if(pinfo.versionCode >= 170) isNewStructure = true;
        } catch (PackageManager.NameNotFoundException e) {
            // On a lookup failure sVersion keeps its previous value and isNewStructure stays
            // false.
            e.printStackTrace();
        }
        sSettings = sTabtoolDB.mDBConfig.getSettings();
    }

    /**
     * Timestamps in this class are whole seconds since the epoch, not milliseconds; getToday and
     * the default-date helpers also divide by 1000.
     */
    public static long getTimestamp()
    {
        return System.currentTimeMillis()/1000;
    }

    /**
     * Only hour, minute and second are cleared; the leftover milliseconds fall away in the integer
     * division, so the result is local midnight of today in seconds.
     */
    public static long getToday()
    {
        Calendar calendar = new GregorianCalendar(); // creates a new calendar instance
        calendar.set(Calendar.HOUR_OF_DAY, 0);   // set hour to midnight
        calendar.set(Calendar.MINUTE, 0);        // set minute in hour
        calendar.set(Calendar.SECOND, 0);        // set second in minute

        return calendar.getTimeInMillis()/1000;
    }

    public static String getUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Paths form the tree basePath/TabTool/userId/packageId/entityId, each level built by
     * appending one id to the level above.
     */
    public static String getUserPath(TTMUser selUser)
    {
        return TTGlobals.sBasePath + "/TabTool/" + selUser.getId();
    }

    public static String getPackagePath(TTMPackage selPackage)
    {
        return TTGlobals.getUserPath(selPackage.getUser()) + "/" + selPackage.getId();
    }

    public static String getEntityPath(TTMDataEntity entity)
    {
        return TTGlobals.getPackagePath(entity.getPackage()) + "/" + entity.getId();
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * directory that still has entries. Failed deletes are not reported.
     */
    public static void deleteDirectory(File dir)
    {
        if (dir.isDirectory())
        {
            File[] children = dir.listFiles();
            for (File child : children)
                deleteDirectory(child);
        }

        dir.delete();
    }

    // Check for connection (WLAN or Mobile)
    public static boolean isReachable(Context context)
    {
        // Only Wi-Fi or mobile networks count; any other active network type gives false.
        return isWiFiReachable(context) || isMobileReachable(context);
    }

    // Get name of tablet
    public static String getTabletName()
    {
        return Build.BRAND + " " + Build.MODEL;
    }

    // Check for connectivity to WLAN
    public static boolean isWiFiReachable(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    // Check for connectivity to Mobile Network
    public static boolean isMobileReachable(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    // Check for device type
    public static boolean isTablet(Context context)
    {
        // Masks the screen-size bits and compares them with 4, the xlarge size class, and with the
        // large class; normal and small screens are phones here.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static void showShortMessage(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMessage(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // Get absolute path to a media
    public static String getRealPathFromURI(Context context, Uri uri)
    {
        // Asks the content resolver for the single DATA column of the URI and returns the first
        // row's value; the finally block closes the cursor even when the column lookup throws.
        String[] proj = {MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        try
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            cursor.close();
        }
    }

    // Korrekter Umgang mit ListView innerhalb ScrollView
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        // Sizes a ListView to its full content height, so it can sit inside a ScrollView without
        // scrolling itself. A list without an adapter is left unchanged.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // Each row is inflated fresh and measured with zero specs, which means unspecified, so
            // it reports its natural height. Row layouts that are ViewGroups first get
            // WRAP_CONTENT params so the measure call has params to read.
            View listItem = listAdapter.getView(i, null, listView);
            if(listItem instanceof ViewGroup)
            {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider per item. Example: three rows of 50 px with a 2 px divider give 150 + 3
        // * 2 = 156 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    // Check is fragment is placed left or right
    public static boolean isLeftPage(Context context, View viewFragment)
    {
        // True only on a tablet in landscape whose view starts left of the screen middle. Example:
        // width 1920, x = 0 gives true, x = 960 gives false. Portrait and phones always give
        // false. sDisplayMetrics must be set.
        boolean isTwoScreen = false;

        int[] xy = new int[2];
        viewFragment.getLocationOnScreen(xy);

        Configuration configuration = context.getResources().getConfiguration();

        if (TTGlobals.isTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (xy[0] < TTGlobals.sDisplayMetrics.widthPixels/2)
            {
                isTwoScreen = true;
            }
        }

        return isTwoScreen;
    }

    /**
     * Removes every fragment from position indexOf(fragment) + offset to the end of the list.
     * Example: five fragments, the given one at 1, offset 1, removes positions 4, 3 and 2.
     */
    public static void removeHiddenFragments(Fragment fragment , int offset)
    {
        // Get all folowing Fragments

        int index = sMainScreenFragments.indexOf(fragment) + offset;
        // Walks backwards so each removal only shifts positions already visited. Fragments with no
        // view or no parent container are skipped and stay in the list.
        for (int i = sMainScreenFragments.size() - 1; i >= index; i--)
        {
            Fragment f = sMainScreenFragments.get(i);
            if (f != null)
            {
                View view = f.getView();
                if (view != null)
                {
                    View v = (View) view.getParent();
                    if (v != null)
                    {
                        sMainScreenFragments.remove(f);
                        sScreen.removeView(v);
                        // Besides dropping the list entry and the container view, the fragment is
                        // removed through the given fragment's activity, and the id counter goes
                        // down by one to match.
                        fragment.getActivity().getFragmentManager().beginTransaction().remove(f).commit();
                        sFragmentIndex--;
                    }
                }
            }
        }
    }

    /**
     * Makes a full-height container: half the screen width on a tablet not in portrait, so two fit
     * side by side, or the full width otherwise. The returned width is the same value. The counter
     * is not incremented here.
     */
    public static int createFragmentContainer(Context context)
    {
        int fragmentWidth;

        FrameLayout frameLayout = new FrameLayout(context);

        Configuration configuration = context.getResources().getConfiguration();

        if (TTGlobals.isTablet && configuration.orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels/2, ViewGroup.LayoutParams.MATCH_PARENT));
            fragmentWidth = TTGlobals.sDisplayMetrics.widthPixels/2;
        }
        else
        {
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
            fragmentWidth = TTGlobals.sDisplayMetrics.widthPixels;
        }

        frameLayout.setId(sFragmentIndex);
        sScreen.addView(frameLayout);
        return fragmentWidth;
    }

    /**
     * Reads day, month and year offsets from JSON and adds them to the current time, in that
     * order. Example: {"day":1,"month":0,"year":0} gives this time tomorrow in seconds. Any JSON
     * error, including a missing key, returns 0.
     */
    public static long defaultDate(String sDefault)
    {
        JSONObject jDefault;
        long timestamp = 0;
        try
        {
            jDefault = new JSONObject(sDefault);
            int day = jDefault.getInt("day");
            int month = jDefault.getInt("month");
            int year = jDefault.getInt("year");
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.add(Calendar.DATE, day);
            cal.add(Calendar.MONTH, month);
            cal.add(Calendar.YEAR, year);
            timestamp = cal.getTimeInMillis();
        }
        catch (JSONException e)
        {

        }

        return timestamp/1000;
    }

    /**
     * Each of day, month, year, hour, minute and second is a string. Empty means leave unchanged,
     * a value with + or - is added as an offset, any other value is set as an absolute value.
     * Example: day "+1", hour "8", minute "0", second "0", with month and year empty, gives
     * tomorrow at 08:00:00.
     */
    public static long defaultDateTime(String sDefault)
    {
        JSONObject jDefault;
        long timestamp = 0;
        boolean hasChanged = false;
        // Used only for the two printed lines that show the time before and after the adjustments.
        SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

        try
        {
            jDefault = new JSONObject(sDefault);

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Seeded with the current time, so a JSON error after the first field still returns
            // now, not 0.
            timestamp = cal.getTimeInMillis();

            String value=sdf.format(timestamp);
            System.out.println(value);

            // Values with a sign are offsets, others are absolute
            String day = jDefault.getString("day");
            if(!day.equals("")) {
                hasChanged = true;
                int dayInt = jDefault.getInt("day");
                if (day.contains("+") || day.contains("-")) cal.add(Calendar.DATE, dayInt);
                else cal.set(Calendar.DAY_OF_MONTH, dayInt);
            }

            String month = jDefault.getString("month");
            if(!month.equals("")) {
                hasChanged = true;
                int monthInt = jDefault.getInt("month");
                if (month.contains("+") || month.contains("-")) cal.add(Calendar.MONTH, monthInt);
                else cal.set(Calendar.MONTH, monthInt);
            }

            String year = jDefault.getString("year");
            if(!year.equals("")) {
                hasChanged = true;
                int yearInt = jDefault.getInt("year");
                if (year.contains("+") || year.contains("-")) cal.add(Calendar.YEAR, yearInt);
                else cal.set(Calendar.YEAR, yearInt);
            }

            String hour = jDefault.getString("hour");
            if(!hour.equals("")) {
                hasChanged = true;
                int hourInt = jDefault.getInt("hour");
                if (hour.contains("+") || hour.contains("-")) cal.add(Calendar.HOUR_OF_DAY, hourInt);
                else cal.set(Calendar.HOUR_OF_DAY, hourInt);
            }

            String minute = jDefault.getString("minute");
            if(!minute.equals("")) {
                hasChanged = true;
                int minuteInt = jDefault.getInt("minute");
                if (minute.contains("+") || minute.contains("-")) cal.add(Calendar.MINUTE, minuteInt);
                else cal.set(Calendar.MINUTE, minuteInt);
            }

            String second = jDefault.getString("second");
            if(!second.equals("")) {
                hasChanged = true;
                int secondInt = jDefault.getInt("second");
                if (second.contains("+") || second.contains("-")) cal.add(Calendar.SECOND, secondInt);
                else cal.set(Calendar.SECOND, secondInt);
            }

            timestamp = cal.getTimeInMillis();

            value=sdf.format(timestamp);
            System.out.println(value);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // -1 means no field was given or the JSON could not be parsed at all; callers can tell
        // this apart from a real time.
        if(!hasChanged) return -1;

        return timestamp/1000;
    }

    /**
     * Returns seconds since midnight, not an epoch time. Example: hour 8, minute 30, second 0
     * gives 30600. Any missing key or parse error returns 0.
     */
    public static long defaultTime(String sDefault)
    {
        JSONObject jDefault;
        long timestamp = 0;
        try
        {
            jDefault = new JSONObject(sDefault);
            timestamp = jDefault.getInt("hour")*3600 + jDefault.getInt("minute")*60 + jDefault.getInt("second");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return timestamp;
    }

    // Remove unneeded fragments if reset
    public static void resetProject(Activity act)
    {
        // Remove all Fragments greater 1 from parent container
        for (int i = sMainScreenFragments.size() - 1; i > 1; i--)
        {
            Fragment f = sMainScreenFragments.get(i);
            if (f != null)
            {
                View view = f.getView();
                if (view != null)
                {
                    View v = (View) view.getParent();
                    if (v != null)
                    {
                        sMainScreenFragments.remove(f);
                        sScreen.removeView(v);
                        act.getFragmentManager().beginTransaction().remove(f).commit();
                        sFragmentIndex--;
                    }
                }
            }
        }
    }
}
