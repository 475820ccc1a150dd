/*
 * Draws a top-down sliding gate inside the area that GateView fits into the view: two wall
 * segments and a gate bar shifted by a state-dependent offset. changeState stores the new state
 * and starts a TimeTicker for the opening, closing and alarm states. Each tick flips blinking and
 * redraws, so the direction arrow or alarm symbol shows on every other tick. Attaching and
 * detaching the view start and stop the same ticker.
 */
package it.zenralor.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import it.zenralor.app.TimeTicker;

public class SlidingGateView extends GateView
implements TimeTicker.TickerCallback{

	
	
	/**
	 * Values accepted by changeState and returned by getState; only CLOSING, OPENING and ALARM
	 * blink.
	 */
	public static final int STATE_STOP_MIDDLE = 0;
	public static final int STATE_OPEN = 1;
	public static final int STATE_PED = 2;
	public static final int STATE_CLOSED = 3;
	public static final int STATE_OPENING = 4;
	public static final int STATE_CLOSING = 5;
	public static final int STATE_ALARM = 6;



	/**
	 * Flipped by onTick; drawGate reads it only in the three blinking states, so a leftover true
	 * after the ticker stops has no effect.
	 */
	protected boolean blinking;
	
	private float gateOffsetX;
	private float gateOffsetY;
	
	private float gateThickness;
	private float wallThickness;
	private Paint bckgr_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fixedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint gatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private TimeTicker tt = new TimeTicker(this, 500L);



	public SlidingGateView ( Context context )
	{
		super( context );
	}

	public SlidingGateView ( Context context, AttributeSet attrs )
	{
		super( context, attrs );

	}


	public SlidingGateView ( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	@Override
	protected void onSizeChangedChild ( int w, int h, int oldw, int oldh )
	{
		wallThickness = ( boundings.width() + boundings.height() ) / 2 * 0.05f;
		gateThickness = ( boundings.width() + boundings.height() ) / 2 * 0.025f;

		gateOffsetY = wallThickness / 1.2f;
	}


	@Override
	public void changeState ( int newState )
	{
		// Repeating the current state returns early, so the ticker is not restarted.
		if (mState == newState)
			return;

		mState = newState;

		if (mState == STATE_CLOSING || mState == STATE_OPENING || mState == STATE_ALARM)
			startBlinking();
		else
			stopBlinking();

		invalidate();
	}


	@Override
	protected void drawBackground ( Canvas canvas )
	{
		Rect cb = canvas.getClipBounds();
		float lineHeight = 3;

		bckgr_paint.setStyle( Paint.Style.FILL_AND_STROKE );

		bckgr_paint.setColor( 0xFF7B7B7B );
		// The first colour fills everything above a line just past the wall line, plus the track
		// between the two posts; the second colour fills the two sides below.
		canvas.drawRect( cb.left, cb.top, cb.right, boundings.centerY() + lineHeight, bckgr_paint );
		canvas.drawRect( boundings.left + unit, boundings.top + unit, boundings.right - unit, cb.bottom, bckgr_paint );

		bckgr_paint.setColor( 0xFF41B741 );
		canvas.drawRect( cb.left, boundings.top + unit, boundings.left + unit, cb.bottom, bckgr_paint );
		canvas.drawRect( boundings.right - unit, boundings.top + unit, cb.right, cb.bottom, bckgr_paint );
	}


	@Override
	protected void drawFixed ( Canvas canvas )
	{
		fixedPaint.setColor( Color.BLACK );
		fixedPaint.setStrokeWidth( wallThickness );
		Rect cb = canvas.getClipBounds();

		// Each wall runs from a clip edge to the opening, which starts unit in from each side of
		// boundings.
		canvas.drawLine( cb.left, boundings.centerY(), boundings.left + unit, boundings.centerY(), fixedPaint );
		canvas.drawLine( boundings.right - unit, boundings.centerY(), cb.right, boundings.centerY(), fixedPaint );
	}


	@Override
	protected void drawGate ( Canvas canvas )
	{
		gatePaint.setStrokeWidth( gateThickness );
		gatePaint.setColor( Color.BLACK );

		// STATE_ALARM and unknown values match no case, so the bar keeps the offset of the last
		// state drawn.
		switch (mState)
		{
		case SlidingGateView.STATE_CLOSED:
			gateOffsetX = 0;
			break;

		case SlidingGateView.STATE_OPEN:
			// In the 400 by 100 example the open bar runs from x 255 to 355, past the right post
			// at 250.
			gateOffsetX = unit * 2.1f;
			break;

		case SlidingGateView.STATE_PED:
			gateOffsetX = unit * 0.5f;
			break;

		case SlidingGateView.STATE_CLOSING:
		case SlidingGateView.STATE_OPENING:
		case SlidingGateView.STATE_STOP_MIDDLE:
			gateOffsetX = unit;
			break;
		}

		canvas.drawLine( boundings.left + unit + gateOffsetX, boundings.centerY() + gateOffsetY, boundings.right
				- unit + gateOffsetX, boundings.centerY() + gateOffsetY, gatePaint );

		if (blinking)
		{
			if (mState == STATE_OPENING)
			{
				arrowPaint.setColor( Color.GREEN );
				// The arrow is half of unit wide and sits left of centre; closing uses the same
				// spot with the opposite rotation.
				canvas.drawPath( drawArrow( boundings.centerX() - unit / 2, boundings.centerY(), unit / 2, 90 ),
						arrowPaint );
			}
			else if (mState == STATE_CLOSING)
			{
				arrowPaint.setColor( Color.RED );
				canvas.drawPath( drawArrow( boundings.centerX() - unit / 2, boundings.centerY(), unit / 2, 270 ),
						arrowPaint );
			}
			else if( mState == STATE_ALARM )
			{
				drawAlarm( canvas, boundings.centerX(), boundings.centerY(), unit * 0.25f, arrowPaint );
			}

		}
	}

	
	
	public int getState ()
	{
		return mState;
	}

	
	
	private void startBlinking ()
	{
		tt.start();
	}


	
	private void stopBlinking ()
	{
		tt.stop();
	}


	@Override
	protected void onAttachedToWindow ()
	{
		super.onAttachedToWindow();
		// Blinking stopped at detach starts again with the view.
		if (mState == STATE_CLOSING || mState == STATE_OPENING || mState == STATE_ALARM)
			startBlinking();
	}


	@Override
	protected void onDetachedFromWindow ()
	{
		stopBlinking();
		super.onDetachedFromWindow();
	}


	@Override
	public void onTick ()
	{
		// Toggles on every tick, so the symbols show for one tick period and hide for the next.
		blinking = blinking ? false : true;
		invalidate();
	}
}
