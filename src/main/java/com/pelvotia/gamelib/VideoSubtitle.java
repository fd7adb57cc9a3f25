/*
 * Holds one subtitle's text and its time span in seconds in final fields. It writes itself to and
 * reads itself from a Parcel, so it can be carried, for example, in an intent extra.
 */
package com.pelvotia.gamelib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subtitle of a video: its text, shown from mStartTime to mEndTime (seconds).
 */
public class VideoSubtitle implements Parcelable
{
	public final String mText;
	public final float mStartTime;
	public final float mEndTime;

	public VideoSubtitle(String text, float startTime, float endTime)
	{
		mText = text;
		mStartTime = startTime;
		mEndTime = endTime;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mText);
		out.writeFloat(mStartTime);
		out.writeFloat(mEndTime);
	}

	public static final Parcelable.Creator<VideoSubtitle> CREATOR = new Parcelable.Creator<VideoSubtitle>()
	{
		public VideoSubtitle createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow the write order: text,
			// then start, then end.
			return new VideoSubtitle(in.readString(), in.readFloat(), in.readFloat());
		}

		public VideoSubtitle[] newArray(int size)
		{
			return new VideoSubtitle[size];
		}
	};
}
