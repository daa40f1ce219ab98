/*
 * Parcelable holder that links a relation type to a relation group under a display name, with a
 * side string and an integer position. The Parcel constructor reads the four strings and the int
 * in the same order writeToParcel writes them, and CREATOR rebuilds instances through that
 * constructor.
 */
package de.cynotix.config;

import android.os.Parcel;
import android.os.Parcelable;

public class TTCRelationTypeGroup implements Parcelable {
	private String mRelationType;
	private String mRelationGroup;
	private String mName;
	private String mSide;
	/**
	 * Plain int, so it cannot be null. It is written with writeInt and read back with readInt as
	 * the last value, so it must stay after the four strings on both sides.
	 */
	private int mPosition;

	public TTCRelationTypeGroup(String relationType,
                                String relationGroup,
                                String name, String side,
                                int position) {
		super();
		this.mRelationType = relationType;
		this.mRelationGroup = relationGroup;
		this.mName = name;
		this.mSide = side;
		this.mPosition = position;
	}

	/**
	 * Must mirror writeToParcel field for field, because adding a field to one method but not the
	 * other would misassign every value after it.
	 */
	public TTCRelationTypeGroup(Parcel in) {
		this.mRelationType = in.readString();
		this.mRelationGroup = in.readString();
		this.mName = in.readString();
		this.mSide = in.readString();
		this.mPosition = in.readInt();
	}

	public String getRelationType() {
		return mRelationType;
	}

	public void setRelationType(String relationType) {
		this.mRelationType = relationType;
	}

	public String getRelationGroup() {
		return mRelationGroup;
	}

	public void setRelationGroup(String relationGroup) {
		this.mRelationGroup = relationGroup;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSide() {
		return mSide;
	}

	public void setSide(String side) {
		this.mSide = side;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mRelationType);
		out.writeString(mRelationGroup);
		out.writeString(mName);
		out.writeString(mSide);
		out.writeInt(mPosition);
	}

	public static final Creator<TTCRelationTypeGroup> CREATOR
		= new Creator<TTCRelationTypeGroup>() {
		public TTCRelationTypeGroup createFromParcel(Parcel in) {
			return new TTCRelationTypeGroup(in);
		}

		public TTCRelationTypeGroup[] newArray(int size) {
			return new TTCRelationTypeGroup[size];
		}
	};
}
