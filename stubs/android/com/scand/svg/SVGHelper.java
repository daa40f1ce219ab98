// Stand-in for SCAND's SVG kit (com.scand.svg.SVGHelper), which no repository here serves.
// It keeps only the chain the app calls, noContext().open(svgText).setBaseBounds(w, h).getBitmap(),
// and draws with androidsvg (com.caverock:androidsvg).
package com.scand.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

public class SVGHelper {

    private String  mSvgText;
    private int     mWidth;
    private int     mHeight;

    public static SVGHelper noContext() {
        return (new SVGHelper());
    }

    public SVGHelper open (String svgText) {
        mSvgText = svgText;
        return (this);
    }

    public SVGHelper setBaseBounds (int width, int height) {
        mWidth = width;
        mHeight = height;
        return (this);
    }

    /** Draws the SVG scaled into a transparent bitmap of the base bounds. */
    public Bitmap getBitmap() throws IOException {
        try {
            SVG     svg = SVG.getFromString (mSvgText);
            Bitmap  bitmap = Bitmap.createBitmap (mWidth, mHeight, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas (new Canvas (bitmap), new RectF (0, 0, mWidth, mHeight));
            return (bitmap);
        }
        catch (SVGParseException e) {
            throw new IOException (e);
        }
    }
}
