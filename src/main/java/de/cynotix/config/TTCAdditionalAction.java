package de.cynotix.config;

/**
 * Additional action of a package (row of TTC_ADDITIONAL_ACTION). Type is one of "deadlines",
 * "appointments", "notifications", "browser" or "webview"; the uri is used by the last two.
 */
public class TTCAdditionalAction {
	private String mId;
	private String mName;
	private String mType;
	private String mUri;

	public TTCAdditionalAction(String id, String name, String type, String uri) {
		super();
		this.mId = id;
		this.mName = name;
		this.mType = type;
		this.mUri = uri;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getUri() {
		return mUri;
	}
}
