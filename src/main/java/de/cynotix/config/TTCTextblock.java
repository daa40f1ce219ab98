package de.cynotix.config;

/**
 * Text block of a package (row of TTC_TEXTBLOCK) that the attribute groups offer for insertion
 * into a text field.
 */
public class TTCTextblock {
	private String mId;
	private String mTitle;
	private String mContent;

	public TTCTextblock(String id, String title, String content) {
		super();
		this.mId = id;
		this.mTitle = title;
		this.mContent = content;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}
}
