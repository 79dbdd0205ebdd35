/*
 * Turns single taps on RecyclerView children into item-click callbacks. A GestureDetector
 * recognises taps, and onInterceptTouchEvent passes the tapped child and its adapter position to
 * the listener. When a class is given, this happens only if the child's tag is an instance of that
 * class.
 */
package com.eldevex.envy.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener, Serializable
{
	private OnItemClickListener mListener;
	private Class mClazz;

	public interface OnItemClickListener extends Serializable
	{
		void onItemClick(View view, int position);
	}

	private GestureDetector mGestureDetector;

	public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener, Class clazz)
	{
		mListener = listener;
		// Returning true from onSingleTapUp makes mGestureDetector.onTouchEvent report true only
		// on the up event of a tap that was not a long press.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {}
		});

		mClazz = clazz;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
	{
		View childView = view.findChildViewUnder(e.getX(), e.getY());
		if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e))
		{
			if (mClazz != null)
			{
				// Children whose tag is not an instance of mClazz fall through to false, so the
				// RecyclerView handles the touch as usual.
				if (mClazz.isInstance(childView.getTag()))
				{
					mListener.onItemClick(childView, view.getChildAdapterPosition(childView));

					// Returning true intercepts the event, so the RecyclerView does not process
					// this tap itself.
					return true;
				}
			}
			else
			{
				mListener.onItemClick(childView, view.getChildAdapterPosition(childView));

				return true;
			}
		}

		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent e) {}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}

}
