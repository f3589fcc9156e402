/*
 * Small mutable float vector that the touch code uses for positions and differences.
 * getSignedAngleBetween takes atan2 of the cross and dot products, so its result lies in (-π, π].
 */
package com.evnevik.nua.app.utils;

/**
 * A mutable 2D float vector in screen coordinates (y down).
 */
public class Vector2D
{

	private float	x;
	private float	y;

	public void set( float x, float y )
	{
		this.x = x;
		this.y = y;
	}

	public void add( Vector2D v )
	{
		x += v.x;
		y += v.y;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public float getLength()
	{
		// Math.hypot avoids the intermediate overflow that computing x*x+y*y could hit.
		return ( float ) Math.hypot( x, y );
	}

	/**
	 * Radians that turn a onto b, positive when a turns clockwise on screen (y points down).
	 * Example: (1,0) onto (0,1) gives +π/2.
	 */
	public static float getSignedAngleBetween( Vector2D a, Vector2D b )
	{
		return ( float ) Math.atan2( a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y );
	}
}
