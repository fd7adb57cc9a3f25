package com.pelvotia.gamelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that, as a full video, fills the whole space it is given instead of keeping the
 * video's aspect ratio.
 */
public class BlamVideoView extends VideoView
{
	private boolean mIsFullVideo = false;

	public BlamVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setIsFullVideo(boolean isFullVideo)
	{
		mIsFullVideo = isFullVideo;
		// Measuring depends on the mode, so the layout is run again.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mIsFullVideo)
		{
			// With a wish of 0, getDefaultSize takes the spec's size for AT_MOST and EXACTLY, and
			// 0 for UNSPECIFIED.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
