/*
 * Holds the definition of a relation between a super side and a sub side. Each side has its own
 * type, name, group and four Boolean flags, and the relation itself has an id, name and type.
 * Instances come either from the five-argument constructor or from a Parcel through CREATOR.
 * writeToParcel emits nine strings and then one eight-element boolean array, in exactly the order
 * the Parcel constructor reads them back. A flag that is null when written arrives as false after
 * the round trip.
 */
package de.cynotix.config;

import android.os.Parcel;
import android.os.Parcelable;

public class TTCRelationType implements Parcelable {
	private String mId;
	private String mName;
	private String mType;
	
	private String mSuperType;
	private String mSuperName;
	private String mSuperGroup;
	/**
	 * The flags are boxed Booleans and may be null. The first constructor gives a value, false,
	 * only to the two multi flags.
	 */
	private Boolean mSuperMulti;
	private Boolean mSuperShow;
	private Boolean mSuperAdd;
	private Boolean mSuperNew;
	
	private String mSubType;
	private String mSubName;
	private String mSubGroup;
	private Boolean mSubMulti;
	private Boolean mSubShow;
	private Boolean mSubAdd;
	private Boolean mSubNew;

	/**
	 * Name, type, both groups and the show, add and new flags stay null here, so callers set them
	 * afterwards through the setters.
	 */
	public TTCRelationType(String id,
                           String superType, String superName,
                           String subType, String subName) {
		super();
		this.mId = id;

		this.mSuperType = superType;
		this.mSuperName = superName;

		this.mSubType = subType;
		this.mSubName = subName;

		this.mSuperMulti = this.mSubMulti = false;
	}

	/**
	 * Fields are read strictly in the order writeToParcel writes them. Reordering either side
	 * shifts every later value into the wrong field.
	 */
	public TTCRelationType(Parcel in) {
		setId(in.readString());
		setName(in.readString());
		setType(in.readString());

		setSuperType(in.readString());
		setSuperName(in.readString());
		setSuperGroup(in.readString());

		setSubType(in.readString());
		setSubName(in.readString());
		setSubGroup(in.readString());

		// flags are packed in the same order as in writeToParcel
		boolean[] b = new boolean[8];
		// The array length must stay eight to match what writeToParcel writes. b[0] to b[3] are
		// the super flags and b[4] to b[7] the sub flags, in multi, show, add, new order.
		in.readBooleanArray(b);
		setSuperMulti(b[0]);
		setSuperShow(b[1]);
		setSuperAdd(b[2]);
		setSuperNew(b[3]);

		setSubMulti(b[4]);
		setSubShow(b[5]);
		setSubAdd(b[6]);
		setSubNew(b[7]);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getSuperType() {
		return mSuperType;
	}

	public void setSuperType(String superType) {
		this.mSuperType = superType;
	}

	public String getSuperName() {
		return mSuperName;
	}

	public String getSuperGroup() {
		return mSuperGroup;
	}

	public void setSuperGroup(String superGroup) {
		this.mSuperGroup = superGroup;
	}

	public void setSuperName(String superName) {
		this.mSuperName = superName;
	}

	/**
	 * Returns the boxed value, which is false after the first constructor but can be null if
	 * setSuperMulti(null) was called.
	 */
	public Boolean isSuperMulti() {
		return mSuperMulti;
	}

	public void setSuperMulti(Boolean superMulti) {
		this.mSuperMulti = superMulti;
	}

	public Boolean getSuperShow() {
		return mSuperShow;
	}

	public void setSuperShow(Boolean superShow) {
		this.mSuperShow = superShow;
	}

	public Boolean getSuperNew() {
		return mSuperNew;
	}

	public void setSuperNew(Boolean superNew) {
		this.mSuperNew = superNew;
	}

	public Boolean getSuperAdd() {
		return mSuperAdd;
	}

	public void setSuperAdd(Boolean superAdd) {
		this.mSuperAdd = superAdd;
	}

	public String getSubType() {
		return mSubType;
	}

	public void setSubType(String subType) {
		this.mSubType = subType;
	}

	public String getSubName() {
		return mSubName;
	}

	public void setSubName(String subName) {
		this.mSubName = subName;
	}

	public String getSubGroup() {
		return mSubGroup;
	}

	public void setSubGroup(String subGroup) {
		this.mSubGroup = subGroup;
	}

	public Boolean isSubMulti() {
		return mSubMulti;
	}

	public void setSubMulti(Boolean subMulti) {
		this.mSubMulti = subMulti;
	}

	public Boolean getSubShow() {
		return mSubShow;
	}

	public void setSubShow(Boolean subShow) {
		this.mSubShow = subShow;
	}

	public Boolean getSubAdd() {
		return mSubAdd;
	}

	public void setSubAdd(Boolean subAdd) {
		this.mSubAdd = subAdd;
	}

	public Boolean getSubNew() {
		return mSubNew;
	}

	public void setSubNew(Boolean subNew) {
		this.mSubNew = subNew;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getId());
		out.writeString(getName());
		out.writeString(getType());

		out.writeString(getSuperType());
		out.writeString(getSuperName());
		out.writeString(getSuperGroup());

		out.writeString(getSubType());
		out.writeString(getSubName());
		out.writeString(getSubGroup());

		// Boolean.TRUE.equals turns a null flag into false. For example, a relation whose
		// mSuperShow was never set comes back from the parcel with getSuperShow() returning false
		// instead of null.
		out.writeBooleanArray(new boolean[]{Boolean.TRUE.equals(mSuperMulti), Boolean.TRUE.equals(mSuperShow), Boolean.TRUE.equals(mSuperAdd), Boolean.TRUE.equals(mSuperNew), Boolean.TRUE.equals(mSubMulti), Boolean.TRUE.equals(mSubShow), Boolean.TRUE.equals(mSubAdd), Boolean.TRUE.equals(mSubNew)});
	}

	/**
	 * Android uses this to rebuild instances and arrays when unparceling; createFromParcel relies
	 * on the Parcel constructor keeping the write order.
	 */
	public static final Creator<TTCRelationType> CREATOR
		= new Creator<TTCRelationType>() {
		public TTCRelationType createFromParcel(Parcel in) {
			return new TTCRelationType(in);
		}

		public TTCRelationType[] newArray(int size) {
			return new TTCRelationType[size];
		}
	};
}
