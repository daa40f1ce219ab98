/*
 * Builds the synchronization settings pane. From it the user can turn automatic sync on or off,
 * open an interval dialog, zip the JPG and PNG pictures under the base path to external storage,
 * copy the app database file there, and start a full package sync from a chosen date. Each of the
 * three file and sync actions asks for a yes/no confirmation first. Settings live in the shared
 * global map: onStart reloads it from the database, while onPause and every switch change write it
 * back. The interval dialog reports through onDialogDone, which updates the displayed text.
 */
package de.cynotix.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDTimeInterval;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.service.TTSyncAllService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TTSettingsDetailSynchronization extends Fragment implements OnDialogDoneListener {

    /**
     * Its checked state mirrors the Synchronization.Auto setting and drives the enabled state and
     * alpha of the interval button.
     */
    private Switch mAutosync;
    /**
     * Holds a sentence rather than a bare number; it is filled from settings on creation and from
     * the dialog result later.
     */
    private TextView mSyncIntervalValue;     // duration between two automatic synchronisations in minutes
    /**
     * Kept so anonymous listeners can hand this fragment to the interval dialog as its callback
     * and reach its activity.
     */
    private TTSettingsDetailSynchronization mFragment = this;

    private TTMUser mUser;
    private Calendar mCalendar;
    /**
     * Today's year, zero-based month and day, captured just before the date picker opens and used
     * only as its initial selection.
     */
    private int mYear, mMonth, mDay;

    // --------------------------------------------------------------------------------------------------------------
    // Zip access

    private class Zip {

        /**
         * Chunk size shared by the buffered input stream and the copy buffer in addFile.
         */
        static final int BUFFER = 2048;

        /**
         * Stays null when the target file cannot be opened; the caller checks it before adding
         * entries.
         */
        private ZipOutputStream out = null;
        private byte data[];

        /**
         * Opens the archive at the given path; a FileNotFoundException is only printed, which
         * leaves out and data null.
         */
        private Zip(String zip) {
            try {
                FileOutputStream dest = new FileOutputStream(zip);
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                data = new byte[BUFFER];
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies one file into a new entry in 2048-byte chunks; an IOException is printed and the
         * method returns, so the remaining files are still added.
         */
        private void addFile(String path) {
            try {
                FileInputStream fi = new FileInputStream(path);
                try {
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                    // The entry name is the path exactly as passed in, so the archive mirrors the
                    // folder layout beneath the walked directory.
                    ZipEntry entry = new ZipEntry(path);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                } finally {
                    // Runs even when reading or writing throws, so the input file is released
                    // before the exception is printed.
                    fi.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Must follow the last addFile, because ZipOutputStream writes the archive's central
         * directory only when it is closed.
         */
        private void closeZip() {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created anew for each zip request and used by zip() through addFile between construction and
     * closeZip.
     */
    private Zip zipFile;

    // -------------------------------------------------------------------------------------------------------------

    public TTSettingsDetailSynchronization() {

    }

    // -------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_detail_synchronization, container, false);

        // Construction parameters
        Bundle bundle = this.getArguments();
        if (bundle!=null) {
            mUser = bundle.getParcelable("User");
        }

        // On API 23 and above, write permission is requested each time the view is built; the
        // result is not examined here, and the save action checks the grant itself before copying.
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }

        // -----------------------------------------------------------------------------------------------

        mSyncIntervalValue = (TextView) view.findViewById(R.id.value_sync_intervall);
        // Shows the stored setting string as it is, without parsing it.
        mSyncIntervalValue.setText("Synchronisation erfolgt alle "+TTGlobals.sSettings.get("Synchronization.Interval")+" Minuten");

        // -----------------------------------------------------------------------------------------------

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.previous);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the hosting activity with a slide-right animation; in the two-pane
                // layout that is the master activity.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        // -----------------------------------------------------------------------------------------------

        imageButton = (ImageButton) view.findViewById(R.id.zip);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getResources().getString(R.string.msg_zip)).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.msg_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // delete a previous zip file
                                File file = new File(Environment.getExternalStorageDirectory().getPath()+"/tabtool_pictures.zip");
                                if (file.exists()) {
                                    file.delete();
                                }

                                // open zip
                                zipFile = new Zip(Environment.getExternalStorageDirectory().getPath()+"/tabtool_pictures.zip");
                                // A null stream means the constructor could not open the file, so
                                // nothing is written.
                                if (zipFile.out == null) {
                                    Log.v("TABTOOL", "Zip file could not be created");
                                    return;
                                }

                                // fill zip
                                zip(new File(TTGlobals.sBasePath+"/TabTool"));
                                // Must come after zip() so that all added entries are finalised in
                                // the archive.
                                zipFile.closeZip();

                                Log.v("TABTOOL", "Zip file created");
                            }
                        });

                builder.setNegativeButton(getActivity().getResources().getString(R.string.msg_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        // -----------------------------------------------------------------------------------------------

        imageButton = (ImageButton) view.findViewById(R.id.savedb);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getResources().getString(R.string.msg_savedb)).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.msg_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // write access to external storage granted?
                                if (ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                == PackageManager.PERMISSION_GRANTED) {
                                    // A false result means an IOException occurred; apart from the
                                    // missing log line it is not reported.
                                    if (savedb()) {
                                        Log.v("TABTOOL", "Database file saved");
                                    }
                                }
                            }
                        });

                builder.setNegativeButton(getActivity().getResources().getString(R.string.msg_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        // -----------------------------------------------------------------------------------------------

        imageButton = (ImageButton) view.findViewById(R.id.syncall);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getResources().getString(R.string.msg_syncall)).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.msg_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // pick the start date for synchronising all packages
                                mCalendar = Calendar.getInstance();
                                // Calendar.MONTH is zero-based, which is the form DatePickerDialog
                                // expects for its initial month.
                                mYear = mCalendar.get(Calendar.YEAR);
                                mMonth = mCalendar.get(Calendar.MONTH);
                                mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                                                // midnight of the chosen day
                                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"),
                                                                                         Locale.getDefault());
                                                // Hour, minute and second become zero, but
                                                // milliseconds keep the current value from
                                                // getInstance; the division by 1000 below drops
                                                // them.
                                                calendar.set(year, month, dayOfMonth, 0, 0, 0);

                                                // start package synchronization service
                                                Intent intent = new Intent(getActivity(), TTSyncAllService.class);
                                                intent.putExtra("User", mUser);
                                                // The stamp is the start in whole seconds since the
                                                // epoch, as a long; for example 1,700,000,000,123 ms
                                                // becomes 1,700,000,000.
                                                intent.putExtra("Stamp", calendar.getTimeInMillis()/1000);

                                                // Starts the service with the user and the start
                                                // stamp as extras; the hosting activities show a
                                                // message when SYNC_ALL_BROADCAST arrives.
                                                getActivity().startService(intent);
                                                Log.v("TABTOOL", "Service package Sync started");
                                            }
                                        }, mYear, mMonth, mDay);
                                datePickerDialog.setTitle(R.string.date);
                                datePickerDialog.show();
                            }
                        });

                builder.setNegativeButton(getActivity().getResources().getString(R.string.msg_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        // -----------------------------------------------------------------------------------------------

        final ImageButton dialogInterval = (ImageButton) view.findViewById(R.id.dialog_sync);
        // Boolean.valueOf on a string is true only for "true", ignoring case; a missing or any
        // other value disables the button.
        dialogInterval.setEnabled(Boolean.valueOf(TTGlobals.sSettings.get("Synchronization.Auto")));
        dialogInterval.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Passes this fragment as the listener, so the chosen interval returns through
                // onDialogDone.
                TTDTimeInterval.newInstance(mFragment).show(ft, "SYNCHRONIZATION INTERVAL");
            }
        });

        // -----------------------------------------------------------------------------------------------

        mAutosync = (Switch) view.findViewById(R.id.check_autosync);
        mAutosync.setChecked(Boolean.valueOf(TTGlobals.sSettings.get("Synchronization.Auto")));
        // Tints the switch to the stored state before the listener is attached, so this first
        // setChecked neither saves nor broadcasts.
        changeColor(mAutosync.isChecked());

        mAutosync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeColor(isChecked);

                // update and save settings
                if (isChecked) {
                    TTGlobals.sSettings.put("Synchronization.Auto", "true");
                    // Enabled, clickable and alpha change together so the button looks and behaves
                    // as active or inactive as one unit.
                    dialogInterval.setEnabled(true);
                    dialogInterval.setClickable(true);
                    dialogInterval.setAlpha(1.0f);
                }
                else {
                    TTGlobals.sSettings.put("Synchronization.Auto", "false");
                    dialogInterval.setEnabled(false);
                    dialogInterval.setClickable(false);
                    dialogInterval.setAlpha(0.3f);
                }

                // Saves the whole settings map at once, then tells other components through a
                // local SETTINGS_BROADCAST.
                TTGlobals.sTabtoolDB.mDBConfig.saveSettings(TTGlobals.sSettings);

                Intent intent = new Intent("SETTINGS_BROADCAST");
                LocalBroadcastManager.getInstance(mFragment.getActivity()).sendBroadcast(intent);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves settings whenever the pane leaves the foreground, in addition to the immediate
        // save in the switch listener.
        TTGlobals.sTabtoolDB.mDBConfig.saveSettings(TTGlobals.sSettings);
    };

    @Override
    public void onStart() {
        super.onStart();

        // Replaces the global settings object with a fresh read on each start; onCreateView runs
        // before onStart, so the first widget states come from the map as it was before this
        // reload.
        TTGlobals.sSettings = TTGlobals.sTabtoolDB.mDBConfig.getSettings();
    }

    // ------------------------------------------------------------------------------------------------------

    /**
     * called from dialog to return result
     * onDialogDone(String tag, boolean cancelled, Object result)
     * @param   tag         name to identify specific dialog
     * @param   cancelled   true: cancel is pressed, false: ok is pressed
     * @param   _minutes    interval in minutes (needs cast to int)
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled, Object _minutes) {
        // A cancelled dialog leaves the text unchanged; the cast unboxes an Integer and throws
        // ClassCastException for any other type.
        if (!cancelled) {
            int minutes = (int)_minutes;

            // Only the label changes here; this method does not write the interval into settings.
            mSyncIntervalValue.setText("Synchronisation erfolgt alle "+minutes+" Minuten");
        }
    }

    // ------------------------------------------------------------------------------------------------------

    private void changeColor(boolean check) {
        int colorOn, colorOff;

        // The thumb is green when the switch is on and light grey when it is off, while the track
        // stays mid grey in both states; MULTIPLY tints the drawable's own colours rather than
        // replacing them.
        if (check) {
            colorOn = Color.argb(255, 0, 255, 0);
            colorOff = Color.argb(255, 128, 128, 128);
        } else {
            colorOn = Color.argb(255, 236, 236, 236);   // off->grey thumb
            colorOff = Color.argb(255, 128, 128, 128);
        }

        // Either drawable can be null depending on the switch style; the catch prints the
        // exception instead of letting the view crash.
        try {
            mAutosync.getThumbDrawable().setColorFilter(colorOn, PorterDuff.Mode.MULTIPLY);
            mAutosync.getTrackDrawable().setColorFilter(colorOff, PorterDuff.Mode.MULTIPLY);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------------------

    private boolean savedb() {
        // Copies databases/tabtool.db from the app data directory to tabtool.db at the external
        // storage root, overwriting an earlier copy; it returns false on any IOException,
        // including a missing source file.
        try {
            String path = getActivity().getApplicationInfo().dataDir + "/databases/tabtool.db";
            String export = Environment.getExternalStorageDirectory().getPath()+"/tabtool.db";
            FileInputStream in = new FileInputStream(path);
            try {
                // CopyDB closes both streams itself; the outer finally then closes in a second
                // time, which has no further effect.
                CopyDB(in, new FileOutputStream(export));
            } finally {
                in.close();
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams all bytes in 1 KB chunks, then closes both streams; the nested finally still closes
     * to when closing from throws.
     */
    private void CopyDB(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        try {
            // The loop ends when read returns -1 at end of stream.
            while ((length = from.read(buffer)) > 0) {
                to.write(buffer, 0, length);
            }
        } finally {
            try {
                from.close();
            } finally {
                to.close();
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------

    private void zip(File file) {
        // Descends into every subdirectory; a file is added only if its extension equals jpg or
        // png exactly, using case-sensitive equals, so c.jpeg is skipped.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child:files) {
                zip(child);
            }
        } else {
            // The extension is taken from the file's URI string rather than from the File name.
            String mType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (mType.equals("jpg") || mType.equals("png")) {
                String path = file.getPath();
                zipFile.addFile(path);
            }
        }
    }
}
