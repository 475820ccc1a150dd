package it.zenralor.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view for a gate drawing. It fits a 2:1 box into the view and scales every shape by unit,
 * which is a quarter of the box width.
 */
public abstract class GateView extends View{

	protected RectF boundings = new RectF();
	protected float unit;
	protected int mState;

	public GateView ( Context context )
	{
		super( context );
	}

	public GateView ( Context context, AttributeSet attrs )
	{
		super( context, attrs );


	}


	public GateView ( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	@Override
	protected final void onDraw( Canvas canvas )
	{
		drawBackground( canvas );
		drawFixed( canvas );
		drawGate( canvas );

		super.onDraw( canvas );
	}



	@Override
	protected final void onSizeChanged ( int w, int h, int oldw, int oldh )
	{
		if (w != oldw || h != oldh)
		{
			// For w=400, h=100 the box spans x 100..300 and unit is 50. For w=200, h=200 the box
			// spans y 50..150 and unit is 50. In both branches unit equals box width/4, which is
			// box height/2.
			if (w >= h * 2)
			{
				boundings.top = 0;
				boundings.bottom = h;
				boundings.left = ( w - h * 2 ) / 2.0f;
				boundings.right = w - ( w - h * 2 ) / 2.0f;
				unit = boundings.width() * 0.25f;
			}
			else
			{
				boundings.left = 0;
				boundings.right = w;
				boundings.top = ( h - w / 2.0f ) / 2.0f;
				boundings.bottom = h - boundings.top;
				unit = boundings.height() * 0.5f;
			}
			// Subclass sizes are derived from boundings, so boundings must be set before this
			// call.
			onSizeChangedChild( w, h, oldw, oldh );
			invalidate();
		}
	}



	public abstract void changeState( int newState );


	protected abstract void drawBackground( Canvas canvas );


	protected abstract void drawFixed( Canvas canvas );


	protected abstract void drawGate( Canvas canvas );


	protected abstract void onSizeChangedChild( int w, int h, int oldw, int oldh );


	/**
	 * Draw an alarm symbol.
	 * 
	 * @param canvas
	 *            the canvas where to draw.
	 * @param cx
	 *            x coordinate for symbol center.
	 * @param cy
	 *            y coordinate for symbol center.
	 * @param radius
	 *            the symbol radius.
	 * @param paint
	 *            the {@code Paint} object to use to draw.
	 */
	protected void drawAlarm( final Canvas canvas, float cx, float cy, float radius, Paint paint )
	{
		// The caller's paint color is restored at the end, so a shared Paint can be passed in.
		int oldcolor = paint.getColor();
		paint.setColor( Color.RED );

		// This is half the mark width. The bar runs from 0.8r above the center to 0.4r below it,
		// and the dot from 0.6r to 0.8r below.
		float pointwidth = radius * 0.13f;

		canvas.drawCircle( cx, cy, radius, paint );
		paint.setColor( Color.WHITE );
		canvas.drawRect( cx - pointwidth, cy - radius * 0.8f, cx + pointwidth, cy + 0.4f * radius, paint );
		canvas.drawRect( cx - pointwidth, cy + 0.6f * radius, cx + pointwidth, cy + 0.8f * radius, paint );
		paint.setColor( oldcolor );

	}


	/**
	 * Draw a rotated arrow.
	 * 
	 * @param cx
	 *            x coordinate for arrow center.
	 * @param cy
	 *            y coordinate for arrow center.
	 * @param width
	 *            total arrow size.
	 * @param direction
	 *            arrow rotation.
	 * @return a path.
	 */
	protected Path drawArrow( float cx, float cy, float width, int direction )
	{
		// Builds an upward arrow: the head is the full width and the shaft is half as wide. The
		// rotation is in degrees, clockwise about (cx, cy) with y pointing down, so 90 points
		// right and 270 points left. A new Path is returned on each call.
		Path arrow = new Path();
		arrow.moveTo( cx, cy - width / 2 );
		arrow.lineTo( cx - width * 0.5f, cy );
		arrow.lineTo( cx - width * 0.25f, cy );
		arrow.lineTo( cx - width * 0.25f, cy + width / 2 );
		arrow.lineTo( cx + width * 0.25f, cy + width / 2 );
		arrow.lineTo( cx + width * 0.25f, cy );
		arrow.lineTo( cx + width * 0.5f, cy );
		arrow.lineTo( cx, cy - width / 2 );
		Matrix matrix = new Matrix();
		matrix.preRotate( direction, cx, cy );
		arrow.transform( matrix );
		return arrow;
	}

}
