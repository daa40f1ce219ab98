/*
 * Shows the markers of one structure of the selected marker's entity in a swipeable pager and lets
 * the user rename, describe, step through and delete them. onCreate reads the start index and
 * structure from the launching intent and takes the list from the entity of the marker held in
 * TTGlobals.mSelMarker. From then on, each page change, arrow press and deletion points
 * TTGlobals.mSelMarker at the marker on screen. The title popup writes edits into that global
 * marker and stores it on each keystroke. Done, back and deleting the last marker finish the
 * activity and send a local "PIN_BROADCAST".
 */
package de.cynotix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTMarkerDetailAdapter;
import de.cynotix.project.TTMMarker;

import java.util.List;

/**
 * Registers itself as the click listener of every toolbar button, so the single onClick below
 * dispatches on the view id.
 */
public class TTMarkerDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Kept for the anonymous dialog listeners, where this refers to the listener rather than the
     * activity.
     */
    private Activity               mActivity = this;
    private ViewPager              viewPager;
    private TextView mLabel;
    Button                 mIbTitle;
    ImageButton mIbAccept;
    ImageButton mIbPrevious;
    ImageButton mIbNext;
    ImageButton            mIbDiscard;
    ImageButton mIbEdit;
    ImageButton            mIbVloud;
    private EditText          mName;
    private EditText          mDescription;
    /**
     * The same list object is handed to the adapter, so removals here change what the pager can
     * show once the adapter is reattached.
     */
    private List<TTMMarker>  mMarkers;
    private PopupWindow popupWindow;
    private TTMarkerDetailAdapter mAdapter;

    private String mStructure;
    /**
     * The page the activity opened on; the arrow buttons overwrite it with the page shown before
     * their move.
     */
    private int    mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_detail);
        TTGlobals.sActivity = this;
        // The launching intent must carry extras: without them getExtras returns null and the next
        // line throws. A missing "Index" falls back to the first marker.
        Bundle extras = getIntent().getExtras();

        mIndex     = extras.getInt("Index", 0);
        mStructure = extras.getString("Structure");

        mLabel = findViewById(R.id.label);
        mIbTitle    = findViewById(R.id.title);
        mIbTitle.setOnClickListener(this);
        mIbAccept   = findViewById(R.id.done);
        mIbAccept.setOnClickListener(this);
        mIbPrevious = findViewById(R.id.previous);
        mIbPrevious.setOnClickListener(this);
        mIbNext     = findViewById(R.id.next);
        mIbNext.setOnClickListener(this);
        mIbDiscard  = findViewById(R.id.delete);
        mIbDiscard.setOnClickListener(this);

        // The entity comes from the caller's selected marker and must be read here, before
        // mSelMarker is reassigned a few lines below.
        mMarkers = TTGlobals.mSelMarker.getEntity().getMarkers(mStructure);
        viewPager = findViewById(R.id.pager);

        mAdapter = new TTMarkerDetailAdapter(this, TTGlobals.mSelMarker.getEntity(), mMarkers);
        // The popup and the pins edit TTGlobals.mSelMarker: it becomes this list's copy of the opened marker.
        TTGlobals.mSelMarker = mMarkers.get(mIndex);
        viewPager.setAdapter(mAdapter);

        viewPager.setCurrentItem(mIndex);
        // The label shows the name and a 1-based position: index 2 of 7 markers gives "Name  (3 /
        // 7)".
        mLabel.setText(mMarkers.get(mIndex).getName()+"  "+"("+(mIndex+1)+" / "+mMarkers.size()+")");

        // Only page selection does work; it retitles the label and moves the global selection, so
        // the popup and deletion act on the visible marker.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int positon, float offset, int offset2){
            }

            @Override
            public void onPageSelected(int positon){
                mLabel.setText(mMarkers.get(positon).getName()+"  ("+(positon+1)+" / "+mMarkers.size()+")");
                TTGlobals.mSelMarker = mMarkers.get(viewPager.getCurrentItem());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        Intent broadCastIntent = new Intent("PIN_BROADCAST");
        LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this);
        broadCastManager.sendBroadcast(broadCastIntent);
    }

    @Override
    public void onClick(View view) {
        // Each branch leaves the switch through return or break; the lock check breaks out before
        // any popup is built.
        switch(view.getId() ) {
            case R.id.title:
                // A locked entity only gets a toast, and no edit popup is shown.
                if (TTGlobals.mSelMarker.getEntity().isLocked()) {
                    Toast.makeText(this, getResources().getString(R.string.msg_file_locked), Toast.LENGTH_SHORT).show();
                    break;
                }
                LayoutInflater inflater = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_picture_title_description,null);
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; focusable true lets
                // the text fields take keyboard input.
                popupWindow = new PopupWindow(layout, -1, -2, true);
                popupWindow.showAsDropDown(mIbTitle);

                mName    = layout.findViewById(R.id.name);
                // Filled before the watcher is attached, so only typing stores the marker with a
                // new change timestamp.
                mName.setText(TTGlobals.mSelMarker.getName());
                mName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable arg0) {}

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        TTGlobals.mSelMarker.setName(mName.getText().toString());
                        TTGlobals.mSelMarker.setChangedAt(TTGlobals.getTimestamp());
                        TTGlobals.mSelMarker.update();
                    }
                });
                mDescription = layout.findViewById(R.id.description);
                mDescription.setText(TTGlobals.mSelMarker.getDescription());
                mDescription.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable arg0) {}

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        TTGlobals.mSelMarker.setDescription(mDescription.getText().toString());
                        TTGlobals.mSelMarker.setChangedAt(TTGlobals.getTimestamp());
                        TTGlobals.mSelMarker.update();
                    }
                });

                ImageButton ibOk = layout.findViewById(R.id.ok);
                ibOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only closes the popup; the watchers have already stored each edit.
                        popupWindow.dismiss();
                    }
                });
                return;
            case R.id.done:
                this.finish();
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                Intent broadCastIntent = new Intent("PIN_BROADCAST");
                LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this);
                broadCastManager.sendBroadcast(broadCastIntent);
                return;
            case R.id.previous:
                // mIndex records the page shown before the move. On the first page nothing moves,
                // and the selection is still re-pointed at the current marker.
                int idx = mIndex = viewPager.getCurrentItem();
                if(idx > 0)
                    viewPager.setCurrentItem(idx - 1 );
                TTGlobals.mSelMarker = mMarkers.get(viewPager.getCurrentItem());
                return;
            case R.id.next:
                idx  = mIndex = viewPager.getCurrentItem();
                // Stops at the last page: with 4 markers, index 3 is not below 3, so the pager
                // stays put.
                if(idx < (mMarkers.size()-1))
                    viewPager.setCurrentItem(idx + 1);
                TTGlobals.mSelMarker = mMarkers.get(viewPager.getCurrentItem());
                return;
            case R.id.delete:
                // Tapping outside can't dismiss the dialog; only the two buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.msg_delete_marker))
                        .setCancelable(false)
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // The lock is checked again at confirm time, on the entity of the
                                // currently selected marker.
                                if (TTGlobals.mSelMarker.getEntity().isLocked()) {
                                    TTGlobals.showShortMessage(mActivity, getResources().getString(R.string.msg_file_locked));
                                }else {
                                    if(mMarkers.size() == 1) { // last marker
                                        // The pager is hidden and detached from its adapter before
                                        // the list shrinks, so it never holds a page for a removed
                                        // marker.
                                        viewPager.setVisibility(View.GONE);
                                        int idx = viewPager.getCurrentItem();
                                        viewPager.setAdapter(null);
                                        // delete() runs while the marker is still in the list, so
                                        // idx still points at it; only then is it removed.
                                        mMarkers.get(idx).delete();
                                        mMarkers.remove(idx);
                                        finish();
                                        // Closing tells the grids to reload, as done and back do.
                                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("PIN_BROADCAST"));
                                    }
                                    else {
                                        // Same detach, delete, remove order as the last-marker
                                        // case, followed by reattaching the same adapter over the
                                        // shortened list.
                                        int idx = viewPager.getCurrentItem();
                                        viewPager.setAdapter(null);
                                        mMarkers.get(idx).delete();
                                        mMarkers.remove(idx);
                                        // Shows the neighbour before the removed page. Deleting
                                        // index 3 of 5 leaves 4 markers and shows index 2 as "(3 /
                                        // 4)"; deleting index 0 keeps index 0, now the former
                                        // second marker.
                                        if(idx == 0)
                                            idx = 0;
                                        else
                                            idx = idx - 1;
                                        viewPager.setAdapter(mAdapter);
                                        viewPager.setCurrentItem(idx);
                                        // The reattached pager starts on page 0, so landing there
                                        // fires no onPageSelected: the selection is moved here.
                                        TTGlobals.mSelMarker = mMarkers.get(idx);
                                        mLabel.setText(mMarkers.get(idx).getName() + "  " + "(" + (idx + 1) + " / " + mMarkers.size() + ")");
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            default:
                break;
        }
    }
}
