/*
 * Captures a signature drawn on TTDrawViewSignature together with a typed name. On accept, it
 * writes the drawing as a JPEG at quality 90 to the file given by the "path" extra, then returns
 * the name under "signaturename" with RESULT_OK. The new-signature button clears the pad. Accept
 * is refused with a short message until the pad reports a signature and the name is not empty.
 */
package de.cynotix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.canvas.TTDrawViewSignature;

import java.io.FileOutputStream;

public class TTSignatureActivity extends Activity implements View.OnClickListener{

    private TTDrawViewSignature drawView;
    private ImageButton newBtn, saveBtn;
    private EditText nameTxt;
    /**
     * Target file from the "path" extra; FileOutputStream creates it or overwrites it.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TTGlobals.sActivity = this;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // extras is null if the intent carries none, which would throw here.
        path = extras.getString("path");

        setContentView(R.layout.activity_signature);
        nameTxt = (EditText) findViewById(R.id.signaturename);
        drawView = (TTDrawViewSignature) findViewById(R.id.drawing);
        drawView.setBrushSize(1.5f);
        newBtn = (ImageButton) findViewById(R.id.new_signature);
        newBtn.setOnClickListener(this);
        saveBtn = (ImageButton) findViewById(R.id.accept);
        saveBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.new_signature) {
            // Only clears the pad; the typed name is kept.
            drawView.startNew();

        } else if (view.getId() == R.id.accept) {
            if(!drawView.isSigned()) {
                TTGlobals.showShortMessage(this, getResources().getString(R.string.msg_no_signature));
                return;
            } else {
                // Only an exactly empty name is rejected, so a name of spaces passes.
                if(nameTxt.getText().toString().equals("")) {
                    TTGlobals.showShortMessage(this, getResources().getString(R.string.msg_no_name));
                    return;
                }
                // The drawing cache is switched on only around the snapshot, and the bitmap is
                // created before it is switched off again.
                drawView.setDrawingCacheEnabled(true);
                Bitmap b = Bitmap.createBitmap(drawView.getDrawingCache());
                drawView.setDrawingCacheEnabled(false);
                // A failed write is shown, and the screen stays open without a result.
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    TTGlobals.showShortMessage(this, getResources().getString(R.string.msg_signature_not_saved));
                    return;
                }
                Intent returnIntent = new Intent();
                // The name is read again from the field, so the caller gets the text as it is at
                // accept time.
                returnIntent.putExtra("signaturename", nameTxt.getText().toString());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }
}
