/*
 * Tracks up to maxPoints pointers by pointer index. For each slot it keeps the position from this
 * event and from the last event in which the same pointer id held that slot. Callers run update on
 * every MotionEvent before reading counts, deltas or the vector between two slots. Every vector
 * returned is a new object.
 */
package com.evnevik.nua.app.utils;

import android.view.MotionEvent;

/**
 * Keeps the current and previous position of each pointer index below maxPoints.
 */
public class TouchManager
{

	/**
	 * Indexed by pointer index; null means no pointer is in that slot.
	 */
	private final Vector2D[]	points;
	private final Vector2D[]	previous;
	/**
	 * Pointer id last seen in each slot; the next update compares it to decide whether previous is
	 * still valid.
	 */
	private final int[]			ids;

	public TouchManager( int maxPoints )
	{
		points = new Vector2D[maxPoints];
		previous = new Vector2D[maxPoints];
		ids = new int[maxPoints];
	}

	/**
	 * Records every pointer in the event; the one lifting on an up action is dropped. A slot
	 * that now holds another pointer id loses its previous position, so it cannot jump.
	 */
	public void update( MotionEvent event )
	{
		int action = event.getActionMasked();
		// On ACTION_UP or ACTION_POINTER_UP, getActionIndex names the lifting pointer; other
		// actions use -1, which matches no slot.
		int lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				? event.getActionIndex() : -1;
		for ( int i = 0; i < points.length; i++ )
		{
			if ( i < event.getPointerCount() && i != lifted )
			{
				// Read before ids[i] is overwritten. When pointer 0 lifts and pointer 1 moves down
				// into slot 0, the ids differ, so the slot restarts without a previous position.
				previous[i] = ids[i] == event.getPointerId( i ) ? points[i] : null;
				ids[i] = event.getPointerId( i );
				points[i] = new Vector2D();
				points[i].set( event.getX( i ), event.getY( i ) );
			}
			else
			{
				// Clearing previous as well means a slot that empties and then fills again cannot
				// inherit an old position.
				points[i] = previous[i] = null;
			}
		}
	}

	public int getPressCount()
	{
		// Counts only the filled slots, so the result never exceeds maxPoints even with more
		// fingers down.
		int count = 0;
		for ( Vector2D p : points )
		{
			if ( p != null )
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Current minus previous position; zero while either is missing.
	 */
	public Vector2D moveDelta( int index )
	{
		if ( points[index] == null || previous[index] == null )
		{
			return new Vector2D();
		}
		return between( previous[index], points[index] );
	}

	/** From point a to point b now. */
	public Vector2D getVector( int a, int b )
	{
		// Both slots must be filled, as they are in SandboxView's two-press branch; a null slot
		// throws NullPointerException here.
		return between( points[a], points[b] );
	}

	/** From point a to point b before, using the current position where none was kept. */
	public Vector2D getPreviousVector( int a, int b )
	{
		// Falling back to the current position makes a new finger's end unchanged; if both ends
		// are new the two vectors are equal, which gives a scale ratio of 1 and no turn.
		return between( previous[a] != null ? previous[a] : points[a],
				previous[b] != null ? previous[b] : points[b] );
	}

	private static Vector2D between( Vector2D from, Vector2D to )
	{
		Vector2D v = new Vector2D();
		v.set( to.getX() - from.getX(), to.getY() - from.getY() );
		return v;
	}
}
