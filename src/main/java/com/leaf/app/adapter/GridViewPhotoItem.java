/*
 * Describes one cell of an asymmetric photo grid: how many columns and rows it spans, its index,
 * its photo URL and an extra count shown on it. It is written to a Parcel by writeToParcel and
 * rebuilt through CREATOR, which calls the Parcel constructor and readFromParcel.
 */
package com.leaf.app.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

public class GridViewPhotoItem implements AsymmetricItem {
	
	public static final Parcelable.Creator<GridViewPhotoItem> CREATOR = new Parcelable.Creator<GridViewPhotoItem>(){

		@Override
		public GridViewPhotoItem createFromParcel(Parcel source){
			return new GridViewPhotoItem(source);
		}

		@Override
		public GridViewPhotoItem[] newArray(int size){
			return new GridViewPhotoItem[size];
		}
		
	};
	
	private int columnSpan;
	private int rowSpan;
	private int position;
	private String photoUrl;
	public int plusCount;
	
	/**
	 * Default cell: 1x1 at index 0 with an empty URL and no extra count.
	 */
	public GridViewPhotoItem(){
		this(1, 1, 0, "", 0);
	}

	public GridViewPhotoItem(int columnSpan, int rowSpan, int position, String photoUrl, int plusCount){
		this.columnSpan = columnSpan;
		this.rowSpan = rowSpan;
		this.position = position;
		this.photoUrl = photoUrl;
		this.plusCount = plusCount;
	}
	
	public GridViewPhotoItem(Parcel source){
		readFromParcel(source);
	}
	
	@Override
	public int getColumnSpan(){
		return columnSpan;
	}

	@Override
	public int getRowSpan(){
		return rowSpan;
	}
	
	public String getPhotoUrl(){
		return photoUrl;
	}

	public int getPosition(){
		return position;
	}

	@Override
	public String toString(){
		// Prints the position and then rows by columns; position 2 spanning 1 row and 2 columns
		// gives "2: 1x2".
		return String.format("%s: %sx%s", position, rowSpan, columnSpan);
	}
	
	@Override
	public int describeContents(){
		return 0;
	}

	/**
	 * Field order must match writeToParcel exactly: columnSpan, rowSpan, position, plusCount,
	 * photoUrl. A mismatch would read values into the wrong fields.
	 */
	private void readFromParcel(Parcel source){
		columnSpan = source.readInt();
		rowSpan = source.readInt();
		position = source.readInt();
		this.plusCount = source.readInt();
		photoUrl = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(columnSpan);
		dest.writeInt(rowSpan);
		dest.writeInt(position);
		dest.writeInt(this.plusCount);
		dest.writeString(photoUrl);
	}
	
}
