/*
 * A text label built from a structure: the structure's name becomes the text and its style picks
 * the font size, all in bold with fixed padding.
 */
package de.cynotix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import de.cynotix.config.TTCStructure;

public class TTVLabel extends AppCompatTextView
{
	TTCStructure mStructure;

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	public TTVLabel(Context _context)
	{
		super(_context);
	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------
	//- bei Übergabe eines Structures mit Type Label
	public TTVLabel(Context context, TTCStructure structure)
	{
		super(context);

		setText(structure.getName());

		// The style must not be null, since a switch on a null String throws NullPointerException.
		String style = structure.getStyle();

		//- Setzen des Standard Stils für Labels in der App
		setTypeface(null, Typeface.BOLD);
		// These defaults, bold at 16 sp, stay for any style other than h1 to h6, including an
		// empty one.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		//- Schriftgröße je nach übergebenem Style
		switch (style)
		{
			// Sizes step down: h1 24, h2 22, h3 18, h4 16, h5 12, h6 10 sp. Each case sets bold
			// again, and h4 repeats the defaults exactly.
			case "h1":
			{
				setTypeface(null, Typeface.BOLD);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

				break;
			}
			case "h2":
			{
				setTypeface(null, Typeface.BOLD);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

				break;
			}
			case "h3":
			{
				setTypeface(null, Typeface.BOLD);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				break;
			}
			case "h4":
			{
				setTypeface(null, Typeface.BOLD);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				break;
			}
			case "h5":
			{
				setTypeface(null, Typeface.BOLD);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				break;
			}
			case "h6":
			{
				setTypeface(null, Typeface.BOLD);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

				break;
			}
		}

		//- Nur Abstand setzen
		setPadding(20, 30, 20, 30);

	}
	//-------------------------------------------------------------------------------------------------------

}
