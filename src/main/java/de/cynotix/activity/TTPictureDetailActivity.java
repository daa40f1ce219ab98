/*
 * Shows the pictures of one structure of an entity passed in the launching intent in a swipeable
 * pager, and lets the user step through, share, rename, describe, re-edit and delete them.
 * mPicture tracks the page on screen and is mirrored into TTGlobals.mSelPicture, which the edit
 * branch reads for its lock check. The onCreate page listener, the arrow buttons and deletion
 * update both. Editing starts TTPictureEditActivity with request code 500, and onActivityResult
 * reloads the list into a new adapter when that activity returns a non-cancelled result. Title and
 * description edits are stored on the picture at each keystroke.
 */
package de.cynotix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTPictureDetailAdapter;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMPicture;

import java.io.File;
import java.util.List;

public class TTPictureDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Kept for the anonymous listeners, where this refers to the listener rather than the
     * activity.
     */
    private Activity          mActivity = this;
    /**
     * The picture on screen; the title popup's watchers write into whichever picture this holds at
     * the time of the keystroke.
     */
    private TTMPicture  mPicture;
    private TTMDataEntity mEntity;
    private TTPictureDetailAdapter  mAdapter;
    private ViewPager mPager;
    private TextView  mLabel;
    private Button    mTitle;
    /**
     * Set by the edit menu: true only when the tapped item's title equals the new_picture_edit
     * string.
     */
    private boolean              isCopy;
    private List<TTMPicture> mPictures;
    private String          mStructure;
    /**
     * The start position from the intent; the arrow buttons and the edit result rewrite it with
     * the page shown at that moment.
     */
    private int             mPictureIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_detail);
        TTGlobals.sActivity = this;
        Intent intent = getIntent();
        // "Entity" must be a parcelled TTMDataEntity, and "Index" must lie within that structure's
        // picture list. A missing index means the first picture.
        mPictureIndex = intent.getIntExtra("Index", 0);
        mStructure    = intent.getStringExtra("Structure");
        mEntity       = intent.getParcelableExtra("Entity");

        mLabel = findViewById(R.id.label);
        mTitle    = findViewById(R.id.title);
        mTitle.setOnClickListener(this);
        Button ibEdit   = findViewById(R.id.edit);
        ibEdit.setOnClickListener(this);
        ImageButton ibAccept = (ImageButton) findViewById(R.id.done);
        ibAccept.setOnClickListener(this);
        ImageButton ibPrevious = (ImageButton) findViewById(R.id.previous);
        ibPrevious.setOnClickListener(this);
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        ibNext.setOnClickListener(this);
        ImageButton ibVloud = (ImageButton) findViewById(R.id.cloud);
        ibVloud.setOnClickListener(this);
        ImageButton ibDiscard  = (ImageButton) findViewById(R.id.delete);
        ibDiscard.setOnClickListener(this);


        // The adapter gets this same list object, so deleting from it changes the pager's pages
        // once the adapter is reattached.
        mPictures = mEntity.getPictures(mStructure);
        mPicture  = mPictures.get(mPictureIndex);
        TTGlobals.mSelPicture = mPicture;
        mPager    = findViewById(R.id.pager);

        mAdapter = new TTPictureDetailAdapter(this, mEntity, mPictures);
        mPager.setAdapter(mAdapter);

        mPager.setCurrentItem(mPictureIndex);
        mLabel.setText(mPictures.get(mPictureIndex).getName() + "  "+"("+(mPictureIndex + 1)+" / "+mPictures.size()+")");

        // Besides relabeling, it moves both mPicture and the global selection to the newly shown
        // picture.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int positon) {
                mLabel.setText(mPictures.get(positon).getName()+"  ("+(positon+1)+" / "+mPictures.size()+")");
                mPicture = mPictures.get(mPager.getCurrentItem());
                TTGlobals.mSelPicture = mPicture;
            }

            @Override
            public void onPageScrolled(int positon, float offset, int offset2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch(view.getId() ) {
            case R.id.previous:
                // mPictureIndex records the page shown before the move. At either end nothing
                // moves, but mPicture and the global selection are still set from the current
                // page.
                int idx = mPictureIndex = mPager.getCurrentItem();
                if(idx > 0)
                    mPager.setCurrentItem(idx-1);
                mPicture = mPictures.get(mPager.getCurrentItem());
                TTGlobals.mSelPicture = mPicture;
                return;
            case R.id.next:
                idx  = mPictureIndex = mPager.getCurrentItem();
                if(idx < (mPictures.size()-1))
                    mPager.setCurrentItem(idx+1);
                mPicture = mPictures.get(mPager.getCurrentItem());
                TTGlobals.mSelPicture = mPicture;
                return;
            case R.id.cloud:
                // Sends the picture on screen to another app as a content URI. The read-grant flag
                // lets the receiving app open that URI for this share.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TabTool Bild");
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // share the picture currently shown in the pager
                TTMPicture sharePicture = mPictures.get(mPager.getCurrentItem());
                // The path joins the entity's folder with the picture's file name. FileProvider
                // maps it to a content URI under the given authority and throws if the file lies
                // outside the paths configured for that provider.
                String dir = TTGlobals.getEntityPath(sharePicture.getEntity());
                File   fn = new File(dir + "/" + sharePicture.getFilename());
                Uri    uri = FileProvider.getUriForFile(mActivity, "de.cynotix.eoninst.pro.fileprovider", fn);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(shareIntent);
                return;
            case R.id.title:
                // The lock is checked on the entity from the intent; a locked entity only gets a
                // toast.
                if (mEntity.isLocked()) {
                    Toast.makeText(this, getResources().getString(R.string.msg_file_locked), Toast.LENGTH_SHORT).show();
                    break;
                }
                LayoutInflater inflater = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_picture_title_description,null);
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; focusable true lets
                // the fields take keyboard input.
                final PopupWindow popUp = new PopupWindow(layout, -1, -2, true);
                popUp.showAsDropDown(mTitle);

                final EditText title    = layout.findViewById(R.id.name);
                // Filled before the watcher is attached, so only typing stores the picture with a
                // new change timestamp.
                title.setText(mPicture.getName());
                title.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable arg0) {}

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        mPicture.setName(title.getText().toString());
                        mPicture.setChangedAt(TTGlobals.getTimestamp());
                        mPicture.update();
                    }
                });
                final EditText description = layout.findViewById(R.id.description);
                description.setText(mPicture.getDescription());
                description.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable arg0) {}

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        mPicture.setDescription(description.getText().toString());
                        mPicture.setChangedAt(TTGlobals.getTimestamp());
                        mPicture.update();
                    }
                });

                ImageButton ibOk = (ImageButton) layout.findViewById(R.id.ok);
                ibOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refreshes the label with the possibly renamed picture at its 1-based
                        // pager position, then closes the popup.
                        mLabel.setText(mPicture.getName()+"  ("+(mPager.getCurrentItem()+1)+" / "+mPictures.size()+")");
                        popUp.dismiss();
                    }
                });
                return;
            case R.id.edit:
                // This lock check reads the global selection's entity, which the onCreate page
                // listener keeps equal to the shown picture.
                if (TTGlobals.mSelPicture.getEntity().isLocked()) {
                    Toast.makeText(this, getResources().getString(R.string.msg_file_locked), Toast.LENGTH_SHORT).show();
                    break;
                }
                PopupMenu popup = new PopupMenu(this, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        isCopy = false;
                        // Any other menu entry leaves isCopy false. The choice travels to the edit
                        // screen as the "Mode" boolean, along with the structure.
                        if (item.getTitle().equals(getResources().getString(R.string.new_picture_edit)))
                            isCopy=true;
                        Intent intent = new Intent(mActivity, TTPictureEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("Mode", isCopy);
                        bundle.putString("Structure", mStructure);
                        intent.putExtras(bundle);
                        // Request code 500 is the value onActivityResult matches.
                        mActivity.startActivityForResult(intent, 500);
                        return true;
                    }
                });
                MenuInflater inflater1 = popup.getMenuInflater();
                inflater1.inflate(R.menu.menu_picture_edit, popup.getMenu());
                popup.show();

                break;
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog can't be dismissed by tapping outside, and its buttons use localized
                // yes and no strings.
                builder.setMessage(mActivity.getResources().getString(R.string.msg_delete_picture))
                        .setCancelable(false)
                        .setPositiveButton(mActivity.getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (mEntity.isLocked()) {
                                    TTGlobals.showShortMessage(mActivity, getResources().getString(R.string.msg_file_locked));
                                }
                                else {
                                    // With its only picture gone, the activity closes after
                                    // detaching the pager and deleting the picture.
                                    if (mPictures.size() == 1) { // last picture
                                        mPager.setVisibility(View.GONE);
                                        int idx = mPager.getCurrentItem();
                                        mPager.setAdapter(null);
                                        mPictures.get(idx).delete();
                                        mPictures.remove(idx);
                                        finish();
                                    } else {
                                        int idx = mPager.getCurrentItem();
                                        // The pager is detached before the list shrinks and
                                        // reattached afterwards. delete() runs while the picture
                                        // is still at idx.
                                        mPager.setAdapter(null);
                                        mPictures.get(idx).delete();
                                        mPictures.remove(idx);
                                        // Deleting index 3 of 5 leaves 4 pictures and shows index
                                        // 2 as "(3 / 4)"; deleting index 0 shows the former second
                                        // picture at index 0.
                                        if (idx == 0)
                                            idx = 0;
                                        else
                                            idx = idx - 1;
                                        mPager.setAdapter(mAdapter);
                                        mPager.setCurrentItem(idx);
                                        // The rebuilt pager starts on page 0, so landing there
                                        // fires no onPageSelected: select the shown picture here.
                                        mPicture = mPictures.get(idx);
                                        TTGlobals.mSelPicture = mPicture;
                                        mLabel.setText(mPictures.get(idx).getName() + "  " + "(" + (idx + 1) + " / " + mPictures.size() + ")");
                                    }
                                }
                            }
                        })
                        .setNegativeButton(mActivity.getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.done:
                // Only finishes with the slide animation; this screen sends no broadcast on
                // leaving.
                this.finish();
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 500 is the edit request; resultCode 0 is RESULT_CANCELED, so any other result, RESULT_OK
        // included, reloads.
        if (requestCode == 500) {
            if (resultCode != 0) {
                // Keeps the page the user was on, so the reloaded list must still have an item at
                // that index.
                mPictureIndex = mPager.getCurrentItem();
                // Fetches the list again from the entity and builds a new adapter over it,
                // replacing the adapter that deletion reattaches.
                mPictures = mEntity.getPictures(mStructure);
                mPicture  = mPictures.get(mPictureIndex);
                TTGlobals.mSelPicture = mPicture;
                mPager    = (ViewPager) findViewById(R.id.pager);

                mAdapter = new TTPictureDetailAdapter(this, mEntity, mPictures);
                mPager.setAdapter(mAdapter);

                mPager.setCurrentItem(mPictureIndex);
                mLabel.setText(mPictures.get(mPictureIndex).getName() + "  " + "(" + (mPictureIndex + 1) + " / " + mPictures.size() + ")");

                // Added next to the listener from onCreate, so both run on each page change; this
                // one updates only the label and mPicture.
                mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int positon) {
                        mLabel.setText(mPictures.get(positon).getName() + "  " + "(" + (positon + 1) + " / " + mPictures.size() + ")");
                        mPicture = mPictures.get(mPager.getCurrentItem());
                    }

                    @Override
                    public void onPageScrolled(int positon, float offset, int offset2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        }
    }
}
