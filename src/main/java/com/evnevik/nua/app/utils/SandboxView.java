/*
 * Draws one bitmap through a matrix that is rebuilt every frame from three values: the bitmap
 * centre's position, a uniform scale and an angle. onSizeChanged sets the first fit once,
 * onTouchEvent changes those values from pointer deltas, and onDraw turns them into the matrix.
 * Nothing builds up inside the matrix itself.
 */
package com.evnevik.nua.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted and centred on first layout; one finger moves it, two scale and turn it.
 */
public class SandboxView extends View
{

	private final Bitmap	bitmap;
	private final Matrix	matrix		= new Matrix();
	private final Paint		paint		= new Paint( Paint.FILTER_BITMAP_FLAG );
	private final Vector2D	position	= new Vector2D();
	private TouchManager	touchManager;
	private float			scale		= 1;
	private float			angle;		// radians, clockwise on screen
	/**
	 * Set at the first usable size, so later size changes do not undo what the user has moved.
	 */
	private boolean			placed;

	public SandboxView( Context context, Bitmap bitmap )
	{
		super( context );
		this.bitmap = bitmap;
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		if ( !placed && bitmap != null && w > 0 && h > 0 )
		{
			placed = true;
			// Fits the bitmap inside the view and keeps its aspect: a 300x400 bitmap in a 320x470
			// view gives min(1.067, 1.175) = 1.067.
			scale = Math.min( ( float ) w / bitmap.getWidth(), ( float ) h / bitmap.getHeight() );
			position.set( w / 2f, h / 2f );
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		if ( bitmap == null )
		{
			return;
		}
		// Around the bitmap's centre, then to position.
		matrix.setTranslate( -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f );
		matrix.postScale( scale, scale );
		// postRotate takes degrees, which are clockwise on screen, matching the sign of angle.
		matrix.postRotate( ( float ) Math.toDegrees( angle ) );
		matrix.postTranslate( position.getX(), position.getY() );
		canvas.drawBitmap( bitmap, matrix, paint );
	}

	/**
	 * Same rules as DesignActivity.onTouch, with a fresh TouchManager per gesture.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// ACTION_DOWN starts each gesture with empty slots, so no position kept from an earlier
		// gesture can make the picture jump.
		if ( touchManager == null || event.getActionMasked() == MotionEvent.ACTION_DOWN )
		{
			touchManager = new TouchManager( 2 );
		}
		touchManager.update( event );
		if ( touchManager.getPressCount() == 1 )
		{
			// moveDelta is zero on a slot's first event, so a finger that has just landed does not
			// jump the picture.
			position.add( touchManager.moveDelta( 0 ) );
		}
		else if ( touchManager.getPressCount() == 2 )
		{
			Vector2D current = touchManager.getVector( 0, 1 );
			Vector2D previous = touchManager.getPreviousVector( 0, 1 );
			// The scale step is skipped when both fingers were on one spot, which avoids dividing
			// by zero.
			if ( previous.getLength() != 0 )
			{
				scale *= current.getLength() / previous.getLength();
			}
			// The call measures the turn from current back to previous, so subtracting it adds the
			// fingers' clockwise turn: fingers going from (100,0) to (0,100) give -π/2, and angle
			// grows by π/2.
			angle -= Vector2D.getSignedAngleBetween( current, previous );
		}
		invalidate();
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}
}
