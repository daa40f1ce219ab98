/*
 * Pages through the signatures of the selected signature's entity that match the "Structure"
 * extra. It starts at the "Index" page and labels each page as "name  (n / total)".
 * TTGlobals.mSelSignature follows the shown page: it is set on each page change, on previous and
 * next, and after a delete that leaves signatures. The title button opens a popup that edits name
 * and description, the delete button confirms and then removes the signature from storage and from
 * the list, and done closes the screen. The share and edit buttons are hidden when the screen is
 * created.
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
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTSignatureDetailAdapter;
import de.cynotix.project.TTMSignature;

import java.io.File;
import java.util.List;

public class TTSignatureDetailActivity extends Activity implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * mIbCloud starts a share of the current file, mIbDiscard deletes, and mIbAccept closes the
     * screen.
     */
    ImageButton mIbCloud, mIbAccept, mIbNext, mIbPrevious, mIbDiscard;
    Button mIbTitle, mIbEdit;
    private TextView mLabel;
    /**
     * Starts as the "Index" extra. Only previous and next rewrite it, each time with the page
     * shown before the move, and the share case reads it.
     */
    private int mIndex;
    /**
     * Signatures of the entity for mStructure; the same list object is passed to the adapter and
     * is shrunk by delete.
     */
    private List<TTMSignature> mSignatures;
    private TTSignatureDetailAdapter mAdapter;
    private String mStructure;
    private EditText mName, mDescription;
    private PopupWindow popupWindow;
    /**
     * Lets the anonymous dialog listener finish this screen.
     */
    private Activity mActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture_detail);
        TTGlobals.sActivity = this;

        Bundle extras = getIntent().getExtras();
        // Index defaults to 0 and must be inside the list; an empty list or an index past its end
        // throws at the label line below.
        mIndex = extras.getInt("Index", 0);
        mStructure = extras.getString("Structure");

        mLabel = (TextView) findViewById(R.id.label);
        mIbTitle = (Button) findViewById(R.id.title);
        mIbTitle.setOnClickListener(this);
        mIbAccept = (ImageButton) findViewById(R.id.done);
        mIbAccept.setOnClickListener(this);
        mIbPrevious = (ImageButton) findViewById(R.id.previous);

        mIbPrevious.setOnClickListener(this);
        mIbNext = (ImageButton) findViewById(R.id.next);
        mIbNext.setOnClickListener(this);
        mIbDiscard = (ImageButton) findViewById(R.id.delete);
        mIbDiscard.setOnClickListener(this);
        mIbCloud = (ImageButton) findViewById(R.id.cloud);
        mIbCloud.setVisibility(View.GONE);
        mIbEdit = (Button) findViewById(R.id.edit);
        mIbEdit.setVisibility(View.GONE);

        // The entity comes from the signature selected before launch, so TTGlobals.mSelSignature
        // must be set first.
        mSignatures = TTGlobals.mSelSignature.getEntity().getSignatures(mStructure);

        viewPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new TTSignatureDetailAdapter(this, TTGlobals.mSelSignature.getEntity(), mSignatures);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(mIndex);

        // Label example: Index 2 of 5 signatures shows "name  (3 / 5)", with the page number
        // counted from 1.
        mLabel.setText(mSignatures.get(mIndex).getName() + "  (" + (mIndex + 1) + " / " + mSignatures.size() + ")");

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                // Keeps the label and the global selection in step with the page the user lands
                // on, whether by swipe or by setCurrentItem.
                mLabel.setText(mSignatures.get(index).getName() + "  (" + (index + 1) + " / " + mSignatures.size() + ")");
                TTGlobals.mSelSignature = mSignatures.get(viewPager.getCurrentItem());
            }
        });
    }

    @Override
    public void onResume() {
        // onResume and onStop only call the framework.
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cloud:
                // Shares the file at the entity path plus "/" plus the file name as a stream
                // extra. The URI comes from Uri.fromFile, with the subject text and a plain text
                // type.
                final Intent it = new Intent(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_SUBJECT, "TabTool Bild");
                it.setType("plain/text");
                File f = new File(TTGlobals.getEntityPath(mSignatures.get(mIndex).getEntity()) + "/" + mSignatures.get(mIndex).getFilename());
                it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                startActivity(it);
                break;

            case R.id.title:
                // A locked entity only gets a toast and no popup opens.
                if (TTGlobals.mSelSignature.getEntity().isLocked()) {
                    Toast.makeText(TTSignatureDetailActivity.this, getResources().getString(R.string.msg_file_locked), Toast.LENGTH_SHORT).show();
                } else {
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getBaseContext()
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.popup_picture_title_description, null);
                    // The popup is focusable so its two edit fields can take keyboard input. It
                    // fills the width and drops below the title button.
                    popupWindow = new PopupWindow(
                            popupView,
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT,
                            true);
                    popupWindow.showAsDropDown(mIbTitle);

                    mName = (EditText) popupView.findViewById(R.id.name);
                    // Every keystroke writes the new text and a fresh changed time straight to
                    // storage. The ok button only closes the popup, and there is no separate save.
                    // The text is set before the watcher is attached, so filling the field stores
                    // nothing. The description field below behaves the same way.
                    mName.setText(TTGlobals.mSelSignature.getName());
                    mName.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            TTGlobals.mSelSignature.setName(mName.getText().toString());
                            TTGlobals.mSelSignature.setChangedAt(TTGlobals.getTimestamp());
                            TTGlobals.mSelSignature.update();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        }

                        @Override
                        public void afterTextChanged(Editable arg0) {
                        }

                    });

                    mDescription = (EditText) popupView.findViewById(R.id.description);
                    mDescription.setText(TTGlobals.mSelSignature.getDescription());
                    mDescription.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            TTGlobals.mSelSignature.setDescription(mDescription.getText().toString());
                            TTGlobals.mSelSignature.setChangedAt(TTGlobals.getTimestamp());
                            TTGlobals.mSelSignature.update();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        }

                        @Override
                        public void afterTextChanged(Editable arg0) {
                        }

                    });

                    // The ok button only dismisses the popup; the text has already been stored by
                    // the watchers.
                    ImageButton ok = (ImageButton) popupView.findViewById(R.id.ok);
                    ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });

                }
                break;

            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(TTSignatureDetailActivity.this);
                builder.setMessage("Wollen Sie diese Unterschrift löschen ?")
                        .setCancelable(false)
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The delete acts on the page shown when the dialog is confirmed,
                                // not on mIndex.
                                int index = viewPager.getCurrentItem();
                                // last signature to remove
                                if (mSignatures.size() == 1) {
                                    viewPager.setVisibility(View.GONE);
                                    viewPager.setAdapter(null);
                                    mSignatures.get(index).delete();
                                    mSignatures.remove(index);
                                    mActivity.finish();
                                } else {
                                    // first signature to remove
                                    if (index == 0) {
                                        // Each branch detaches the adapter, deletes the record,
                                        // removes it from the list and reattaches the adapter, so
                                        // the pager is rebuilt from the shorter list. Example: 3
                                        // signatures, index 0 leaves 2; page 0 now shows the
                                        // former second one, labeled "(1 / 2)".
                                        viewPager.setAdapter(null);
                                        mSignatures.get(index).delete();
                                        mSignatures.remove(index);
                                        viewPager.setAdapter(mAdapter);
                                        viewPager.setCurrentItem(0);
                                        mLabel.setText(mSignatures.get(index).getName() + "  (" + (index + 1) + " / " + mSignatures.size() + ")");
                                    } else if (index == mSignatures.size() - 1) {            // last signature, but not the only one to remove
                                        viewPager.setAdapter(null);
                                        mSignatures.get(index).delete();
                                        mSignatures.remove(index);
                                        viewPager.setAdapter(mAdapter);
                                        viewPager.setCurrentItem(mSignatures.size() - 1);
                                        mLabel.setText(mSignatures.get(index - 1).getName() + "  (" + (index) + " / " + mSignatures.size() + ")");
                                    } else {            // any signature to remove
                                        // Example: 4 signatures, index 2 leaves 3; the pager steps
                                        // back to page 1, showing the signature before the deleted
                                        // one, labeled "(2 / 3)".
                                        viewPager.setAdapter(null);
                                        mSignatures.get(index).delete();
                                        mSignatures.remove(index);
                                        viewPager.setAdapter(mAdapter);
                                        viewPager.setCurrentItem(index - 1);
                                        mLabel.setText(mSignatures.get(index - 1).getName() + "  (" + (index) + " / " + mSignatures.size() + ")");
                                    }
                                    // Landing on page 0 fires no page change, so the shown
                                    // signature is selected here.
                                    TTGlobals.mSelSignature = mSignatures.get(viewPager.getCurrentItem());
                                }
                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // No leaves the list and the selection unchanged.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;

            case R.id.done:
                finish();
                break;

            case R.id.previous:
                // Steps back one page but stops at 0; the selection is reset even when the pager
                // does not move.
                mIndex = viewPager.getCurrentItem();
                if (mIndex > 0) {
                    viewPager.setCurrentItem(mIndex - 1);
                }
                TTGlobals.mSelSignature = mSignatures.get(viewPager.getCurrentItem());
                break;

            case R.id.next:
                // Steps forward but stops at the last page, size - 1, then syncs the selection the
                // same way.
                mIndex = viewPager.getCurrentItem();
                if (mIndex < mSignatures.size() - 1) {
                    viewPager.setCurrentItem(mIndex + 1);
                }
                TTGlobals.mSelSignature = mSignatures.get(viewPager.getCurrentItem());
                break;

            default:
                break;
        }
    }
}
