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
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTFolderAdapter;
import de.cynotix.config.TTCFolder;
import de.cynotix.config.TTCStructure;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileGroupFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.project.TTMProject;

import java.util.List;

/**
 * Selection list of folders, either of the whole package or of one structure. A tap opens the next
 * column.
 */
public class TTVFolders extends LinearLayout implements AdapterView.OnItemClickListener
{
	private Context mContext;
	private Fragment mFragment;
	private TTMProject mProject;

	private List<TTCFolder> mFolders;
	private ListView mListView;
	private TTFolderAdapter mAdapter;

	//-------------------------------------------------------------------------------------------------------------
	//- Erzeugt eine Auswahlliste der Folder des in der DB gespeicherten Package.
	//-------------------------------------------------------------------------------------------------------------
	public TTVFolders(Context _context)
	{
		// Leaves every field null. update() and item clicks must not be used on a view built this
		// way.
		super(_context);
	}

	public TTVFolders(Context _context, Fragment _fragment, TTMProject _project, TTCStructure _structure)
	{
		super(_context);

		mContext = _context;
		mFragment = _fragment;

		mProject = _project;

		LayoutInflater.from(mContext).inflate(R.layout.view_folders, this);

		//- Ohne Namen wird die Ueberschrift ausgeblendet
		TextView label = (TextView) findViewById(R.id.label);
		if (_structure == null || _structure.getName().equals(""))
			label.setVisibility(View.GONE);
		else
			label.setText(_structure.getName());

		// Without a structure, all folders of the project's package are listed. With one, only
		// those in the folder list stored for user, package and structure.
		if (_structure == null)
			mFolders = TTGlobals.sTabtoolDB.mDBConfig.getFolders(_project.getPackage());
		else
		{
			String folderList = TTGlobals.sTabtoolDB.mDBConfig.getFolderList(_project.getPackage().getUser(), _project.getPackage(), _structure); 
			mFolders = TTGlobals.sTabtoolDB.mDBConfig.getFolders(_project.getPackage(), folderList);
		}

		mListView = (ListView) findViewById(R.id.folders);
		mListView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);

		mAdapter = new TTFolderAdapter(mContext, mProject, mFolders);
		mListView.setAdapter(mAdapter);

		//- Die Liste wird komplett angezeigt - es muss nicht gescrollt werden
		TTGlobals.setListViewHeightBasedOnChildren(mListView);
	}
	//-------------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------------
	//- Reaktion auf Auswahl eines Folder aus der Listview.
	//- Liegen für den aktuellen Folder mehr als ein Filetype vor, wird erst der Select Filetypen Screen gezeigt
	//- Gibt es nur einen Filetyp, wird die Liste der Files dieses Filetyps gezeigt
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The fragment tag holds its column number as text. A non-numeric tag throws
		// NumberFormatException.
		int index = Integer.parseInt(mFragment.getTag());

		boolean isLeftPage = TTGlobals.isLeftPage(mFragment.getActivity(), view);

		//- An das Fragment alle weiteren Daten mitgeben
		Bundle b = new Bundle();
		b.putParcelable("Project", mProject);

		TTCFolder folder = (TTCFolder) parent.getItemAtPosition(position);

		//- Unselect last selected entry
		if (TTFileFragment.lastListView != null && TTFileFragment.lastListView != parent)
			TTFileFragment.lastListView.setItemChecked(-1, true);

		// Kept statically so a later tap in another column can clear this list's checked row first.
		TTFileFragment.lastListView = (ListView)parent;

		// More than one type goes to the file type selection screen. One or zero types go straight
		// to the file list.
		int count = folder.getFileTypes().size(); 

		if (count > 1)
		{
			//- Folder besitzt mehr als einen FileType -> Folder und FileTypes Auswahl
			b.putParcelable("Folder", folder); 

			//- Selektierung einer Folder Auswahl wird gemacht
			if (isLeftPage)
			{
				//- Linke Seite - nur Inhalt austauschen
				FragmentTransaction ft = mFragment.getActivity().getFragmentManager().beginTransaction();
				TTFileGroupFragment fgf = new TTFileGroupFragment();
				fgf.setArguments(b);

				// Container id and tag of the next column are both index + 1, so its content is
				// replaced in place.
				int idx = index + 1;
				ft.replace(idx, fgf, String.valueOf(idx));
				ft.commit();

				//- Fragment in der globalen Liste ebenfalls ersetzen
				TTGlobals.sMainScreenFragments.set(index, fgf);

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

				FragmentTransaction ft = ((Activity)mContext).getFragmentManager().beginTransaction();
				TTFileGroupFragment fgf = new TTFileGroupFragment();
				fgf.setArguments(b);

				//- In die globale Liste mit der aktuellen Anzahl an Fragments anhaengen
				TTGlobals.sMainScreenFragments.add(fgf);

				// sFragmentIndex is used as container id and tag before the increment below. The
				// next appended column gets the following number.
				ft.replace(TTGlobals.sFragmentIndex, fgf, String.valueOf(TTGlobals.sFragmentIndex));

				TTGlobals.sFragmentIndex++;

				ft.commit();

				//- Ans Ende des naechsten Fragments verschieben
				ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",  TTGlobals.sScreenScroll.getScrollX() + width);
				// Scrolls right by the new column's width, over 400 ms.
				anim.setDuration(TTGlobals.SCROLL_DURATION).start();
			}
		}
		else
		{
			//- Folder besitzt nur einen FileType -> Direkt File Auswahl
			b.putParcelable("FileType", (count == 1) ? folder.getFileTypes().get(0) : null); 
			b.putParcelable("Folder", folder); 

			//- Selektierung einer Folder Auswahl wird gemacht
			if (isLeftPage)
			{
				//- Linke Seite - nur Inhalt austauschen
				FragmentTransaction ft = mFragment.getActivity().getFragmentManager().beginTransaction();
				TTFileListFragment fil = new TTFileListFragment();
				fil.setArguments(b);

				int idx = index + 1;
				ft.replace(idx, fil, String.valueOf(idx));
				ft.commit();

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

				FragmentTransaction ft = ((Activity)mContext).getFragmentManager().beginTransaction();
				TTFileListFragment fil = new TTFileListFragment();
				fil.setArguments(b);

				//- In die globale Liste mit der aktuellen Anzahl an Fragments anhaengen
				TTGlobals.sMainScreenFragments.add(fil);

				ft.replace(TTGlobals.sFragmentIndex, fil, String.valueOf(TTGlobals.sFragmentIndex));

				TTGlobals.sFragmentIndex++;

				ft.commit();

				//- Ans Ende des naechsten Fragments verschieben
				ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",  TTGlobals.sScreenScroll.getScrollX() + width);
				anim.setDuration(TTGlobals.SCROLL_DURATION).start();
			}
		}
	}
	//-------------------------------------------------------------------------------------------------------------

	public void update()
	{
		// A new adapter over the unchanged folder list makes the ListView rebuild every row.
		mAdapter = new TTFolderAdapter(mContext, mProject, mFolders);
		mListView.setAdapter(mAdapter);
	}

}
