package de.cynotix.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTFileTypeAdapter;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;

import java.util.List;

/**
 * Selection list of the file types of one folder. A tap opens a file list for the chosen type,
 * either in the next column or in a new column on the right.
 */
public class TTVFileTypes extends LinearLayout implements AdapterView.OnItemClickListener
{
	private Context mContext;
	private Fragment mFragment;
	private TTMUser mUser;
	private TTMPackage mPackage;
	private TTMProject mProject;
	private TTCFolder mFolder;

	private List<TTCFileType> mFileTypes;
	private ListView mListView;
	private TTFileTypeAdapter mAdapter;

	//-------------------------------------------------------------------------------------------------------------
	//- Erzeugt eine Auswahlliste der FileTypes des übergebenen Folders.
	//-------------------------------------------------------------------------------------------------------------
	public TTVFileTypes(Context _context, Fragment _fragment, TTMProject _project, TTCFolder _folder)
	{
		super(_context);

		mContext = _context;
		mFragment = _fragment;

		mProject = _project;
		mFolder = _folder;

		LayoutInflater.from(mContext).inflate(R.layout.view_file_types, this);

		// The list is read once here; update() redraws this same list and does not read the folder
		// again.
		mFileTypes = mFolder.getFileTypes();

		mListView = (ListView) findViewById(R.id.file_types);
		mListView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);

		mAdapter = new TTFileTypeAdapter(mContext, mProject, mFileTypes);
		mListView.setAdapter(mAdapter);

		//- Die Liste wird komplett angezeigt - es muss nicht gescrollt werden
		TTGlobals.setListViewHeightBasedOnChildren(mListView);
	}
	//-------------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------------
	//- Reaktion auf Auswahl eines FileTypes aus der Listview.
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The fragment tag holds its column number as text, matching the String.valueOf tags set
		// below. A non-numeric tag throws NumberFormatException.
		int index = Integer.parseInt(mFragment.getTag());

		boolean isLeftPage = TTGlobals.isLeftPage(mFragment.getActivity(), view);

		//- An das Fragment der Dateien die Daten von Project, Folder und FileTypes mitgeben
		Bundle b = new Bundle();
		b.putParcelable("User", mUser);
		b.putParcelable("Package", mPackage);
		b.putParcelable("Project", mProject);
		b.putParcelable("Folder", mFolder);

		TTCFileType ft = (TTCFileType) parent.getItemAtPosition(position);

		b.putParcelable("FileType", ft); 

		//- Unselect last selected entry
		if (TTFileFragment.lastListView != null && TTFileFragment.lastListView != parent)
			TTFileFragment.lastListView.setItemChecked(-1, true);

		// Kept statically so a later tap in another column can clear this list's checked row first.
		TTFileFragment.lastListView = (ListView)parent;

		//- Selektierung einer Datei wird gemacht
		if (isLeftPage)
		{
			//- Linke Seite - nur Inhalt austauschen
			FragmentTransaction ft1 = mFragment.getActivity().getFragmentManager().beginTransaction();
			TTFileListFragment fil = new TTFileListFragment();
			fil.setArguments(b);

			// The next column's container id and tag are both index + 1, so replace swaps the
			// content of the existing column in place.
			int idx = index + 1;
			ft1.replace(idx, fil, String.valueOf(idx));
			ft1.commit();

			//- Fragment in der globalen Liste ebenfalls ersetzen
			TTGlobals.sMainScreenFragments.set(index, fil);

			//- Evtl. sichtbaren Rest (TabBar) der Fragmente Rechts ausblenden
			TTGlobals.removeHiddenFragments(mFragment, 2);
		}
		else
		{
			// Rechte Seite - neues Fragment anhängen und Parent nach links verschieben
			//- Fragments rechts benötigen wir nun nicht mehr
			TTGlobals.removeHiddenFragments(mFragment, 1);

			//- LinearLayout fuer die naechste Fragment-Spalte erzeugen
			int width = TTGlobals.createFragmentContainer(mFragment.getActivity());

			// The cast needs the view's Context to be the Activity itself.
			FragmentTransaction ft1 = ((Activity)mContext).getFragmentManager().beginTransaction();
			TTFileListFragment fil = new TTFileListFragment();
			fil.setArguments(b);

			//- In die globale Liste mit der aktuellen Anzahl an Fragments anhaengen
			TTGlobals.sMainScreenFragments.add(fil);

			// sFragmentIndex is used as container id and tag before the increment below. The
			// increment makes the next appended column use the following number.
			ft1.replace(TTGlobals.sFragmentIndex, fil, String.valueOf(TTGlobals.sFragmentIndex));

			TTGlobals.sFragmentIndex++;

			ft1.commit();

			//- Ans Ende des naechsten Fragments verschieben
			ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",  TTGlobals.sScreenScroll.getScrollX() + width);
			anim.setDuration(TTGlobals.SCROLL_DURATION).start();
		}		
	}
	//-------------------------------------------------------------------------------------------------------------

	public void update()
	{
		// A new adapter over the same list makes the ListView rebuild every row.
		mAdapter = new TTFileTypeAdapter(mContext, mProject, mFileTypes);
		mListView.setAdapter(mAdapter);
	}

}
