/*
 * Draws one seven-segment digit plus a decimal point, as filled hexagons and a diamond, lit
 * according to an eight-entry boolean array. onSizeChanged works out every segment coordinate from
 * the view size. setValue, showChar and showPoint change the array and call invalidate. onDraw
 * then rebuilds each lit shape in one shared Path and draws it straight away. Entries 0 to 3 are
 * the left and right verticals, top before bottom, 4 to 6 are the top, centre and bottom bars, and
 * 7 is the point.
 */
package it.zenralor.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class SevenSegmentDisplayView extends View{

	/**
	 * Lit state per segment, indexed as setValue documents it; all entries start false, so nothing
	 * is drawn until a value or a char is set.
	 */
	private boolean[] mValue = new boolean[8];

	Paint mPaint = new Paint();
	/**
	 * Every shape builder reuses this path and clears it first, so a returned path is valid only
	 * until the next builder call.
	 */
	private Path path = new Path();
	/**
	 * Gap kept between neighbouring segments, scaled with the view size in onSizeChanged.
	 */
	private float mOffset;

	private float mWidth;
	private float mHeight;
	private int mColor;
	private int mBackground;
	private float mTop;
	private float mBottom;
	private float mLeft;
	private float mRight;
	private float mCenter;
	private float mLineWidth;
	/**
	 * Fraction of the mean side length that gives the segment gap.
	 */
	private static final float OFFSET = 0.015f;


	@SuppressLint({
		"NewApi"
	})
	public SevenSegmentDisplayView ( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		// Only this constructor, and the one-argument constructor that delegates to it, switch to
		// a software layer on newer API levels.
		if (Build.VERSION.SDK_INT > 11)
			setLayerType( View.LAYER_TYPE_SOFTWARE, null );
	}


	public SevenSegmentDisplayView ( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	public SevenSegmentDisplayView ( Context context )
	{
		this( context, null );
	}


	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawColor( mBackground );

		mPaint.setColor( mColor );
		mPaint.setStyle( Paint.Style.FILL );
		mPaint.setStrokeWidth( mLineWidth );
		mPaint.setStrokeJoin( Paint.Join.BEVEL );


		if (mValue[0])
		{
			// Vertical segments stop half a gap short of the centre line and a full gap short of
			// the top or bottom, so they never touch the bars.
			canvas.drawPath( getVerticalSegment( mLeft, mTop + mOffset, mCenter - mOffset / 2 ), mPaint );
		}
		if (mValue[1])
		{
			canvas.drawPath( getVerticalSegment( mLeft, mCenter + mOffset / 2, mBottom - mOffset ), mPaint );
		}
		if (mValue[2])
		{
			canvas.drawPath( getVerticalSegment( mRight, mTop + mOffset, mCenter - mOffset / 2 ), mPaint );
		}
		if (mValue[3])
		{
			canvas.drawPath( getVerticalSegment( mRight, mCenter + mOffset / 2, mBottom - mOffset ), mPaint );
		}
		if (mValue[4])
		{
			// Horizontal bars are inset by three quarters of a gap at each end and centred on
			// mTop, mCenter or mBottom.
			canvas.drawPath( getHorizontalSegment( mLeft + mOffset * 0.75f, mRight - mOffset * 0.75f, mTop ), mPaint );
		}
		if (mValue[5])
		{
			canvas.drawPath( getHorizontalSegment( mLeft + mOffset * 0.75f, mRight - mOffset * 0.75f, mCenter ),
					mPaint );
		}
		if (mValue[6])
		{
			canvas.drawPath( getHorizontalSegment( mLeft + mOffset * 0.75f, mRight - mOffset * 0.75f, mBottom ),
					mPaint );
		}
		if (mValue[7])
		{
			// The point sits mLeft in from the right edge and one gap below the bottom bar; with w
			// 100 and h 200 that is x 87.5, y 177.25.
			canvas.drawPath( mPointPath( mWidth - mLeft, mBottom + mOffset ), mPaint );
		}



		super.onDraw( canvas );
	}


	/**
	 * Builds a diamond centred on x, y with a half-diagonal of 3.5 gaps, which is 7.875 pixels in
	 * the 100 by 200 example.
	 */
	private Path mPointPath ( float x, float y )
	{
		path.reset();
		path.rewind();
		float offset = mOffset * 3.5f;
		path.moveTo( x - offset, y );
		path.lineTo( x, y + offset );
		path.lineTo( x + offset, y );
		path.lineTo( x, y - offset );
		path.close();
		return path;
	}


	/**
	 * Builds a hexagon along the vertical line x from top to bottom, pointed at both ends; the
	 * step is a tenth of the length, so a 70-pixel segment is 14 pixels wide at its middle.
	 */
	private Path getVerticalSegment ( float x, float top, float bottom )
	{
		float step = ( bottom - top ) * 0.1f;

		path.reset();
		path.rewind();
		path.moveTo( x, top );
		path.lineTo( x - step, top + step );
		path.lineTo( x - step, bottom - step );
		path.lineTo( x, bottom );
		path.lineTo( x + step, bottom - step );
		path.lineTo( x + step, top + step );
		path.lineTo( x, top );
		path.close();

		return path;
	}


	/**
	 * The same shape as getVerticalSegment turned on its side, running along the line y from left
	 * to right.
	 */
	private Path getHorizontalSegment ( float left, float right, float y )
	{
		float step = ( right - left ) * 0.1f;

		path.reset();
		path.rewind();
		path.moveTo( left, y );
		path.lineTo( left + step, y - step );
		path.lineTo( right - step, y - step );
		path.lineTo( right, y );
		path.lineTo( right - step, y + step );
		path.lineTo( left + step, y + step );
		path.lineTo( left, y );
		path.close();
		return path;
	}


	/**
	 * The colour is applied to mPaint at the next draw, not at once.
	 */
	public void setColor ( int color )
	{
		mColor = color;
		invalidate();
	}


	@Override
	public void setBackgroundColor ( int background )
	{
		mBackground = background;
		invalidate();
	}


	/**
	 * Set device values.
	 * 
	 * @param value
	 *            length must be 8:
	 *            <ol>
	 *            <li>top-left vertical part</li>
	 *            <li>bottom-left vertical part</li>
	 *            <li>top-right vertical part</li>
	 *            <li>bottom-right vertical part</li>
	 *            <li>top horizontal part</li>
	 *            <li>center horizontal part</li>
	 *            <li>bottom horizontal part</li>
	 *            <li>point</li>
	 *            </ol>
	 */
	public void setValue ( boolean[] value )
	{
		// A null array throws a NullPointerException on the length read, before this check runs.
		if (value.length != 8)
			throw new IllegalArgumentException( "Value must be 8 bit long" );

		// The array is cloned, so later changes by the caller do not change what is shown.
		mValue = value.clone();
		invalidate();
	}


	@Override
	protected void onSizeChanged ( int w, int h, int oldw, int oldh )
	{
		mWidth = w;
		mHeight = h;
		// Worked example for w 100, h 200: the mean side is 150, so mOffset is 2.25, mTop 25,
		// mBottom 175, mCenter 100, mLeft 12.5, mRight 75 and mLineWidth 10.5.
		mOffset = ( mWidth + mHeight ) / 2 * OFFSET;
		mTop = mHeight * 0.125f;
		mBottom = mHeight - mTop;
		mCenter = ( mTop + mBottom ) / 2;
		mLeft = mWidth * 0.125f;
		mRight = mWidth - mLeft * 2;
		mLineWidth = ( mWidth + mHeight ) / 2 * 0.07f;
		super.onSizeChanged( w, h, oldw, oldh );
	}


	/**
	 * Show a specific char on display.
	 * 
	 * @param character
	 *            the character to show.
	 */
	public void showChar ( char character )
	{
		// Each case builds a new seven-entry pattern and copies the current point flag into the
		// eighth entry, so changing the character never changes the point; for example, '1' lights
		// only entries 2 and 3, the two right verticals.
		switch (character)
		{
		case '0':
		case 'O':
			mValue = new boolean[]{
				true,
				true,
				true,
				true,
				true,
				false,
				true,
				mValue[7]
			};
			break;
		case '1':
			mValue = new boolean[]{
				false,
				false,
				true,
				true,
				false,
				false,
				false,
				mValue[7]
			};
			break;
		case '2':
		case 'Z':
		case 'z':
			mValue = new boolean[]{
				false,
				true,
				true,
				false,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case '3':
			mValue = new boolean[]{
				false,
				false,
				true,
				true,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case '4':
			mValue = new boolean[]{
				true,
				false,
				true,
				true,
				false,
				true,
				false,
				mValue[7]
			};
			break;
		case '5':
		case 'S':
		case 's':
			mValue = new boolean[]{
				true,
				false,
				false,
				true,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case '6':
			mValue = new boolean[]{
				true,
				true,
				false,
				true,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case '7':
			mValue = new boolean[]{
				false,
				false,
				true,
				true,
				true,
				false,
				false,
				mValue[7]
			};
			break;
		case '8':
			mValue = new boolean[]{
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case '9':
			mValue = new boolean[]{
				true,
				false,
				true,
				true,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case 'A':
		case 'a':
			mValue = new boolean[]{
				true,
				true,
				true,
				true,
				true,
				true,
				false,
				mValue[7]
			};
			break;
		case 'B':
		case 'b':
			mValue = new boolean[]{
				true,
				true,
				false,
				true,
				false,
				true,
				true,
				mValue[7]
			};
			break;
		case 'C':
			mValue = new boolean[]{
				true,
				true,
				false,
				false,
				true,
				false,
				true,
				mValue[7]
			};
			break;
		case 'D':
		case 'd':
			mValue = new boolean[]{
				false,
				true,
				true,
				true,
				false,
				true,
				true,
				mValue[7]
			};
			break;
		case 'E':
		case 'e':
			mValue = new boolean[]{
				true,
				true,
				false,
				false,
				true,
				true,
				true,
				mValue[7]
			};
			break;
		case 'F':
		case 'f':
			mValue = new boolean[]{
				true,
				true,
				false,
				false,
				true,
				true,
				false,
				mValue[7]
			};
			break;
		case 'G':
		case 'g':
			mValue = new boolean[]{
				true,
				true,
				false,
				true,
				true,
				false,
				true,
				mValue[7]
			};
			break;
		case 'H':
			mValue = new boolean[]{
				true,
				true,
				true,
				true,
				false,
				true,
				false,
				mValue[7]
			};
			break;
		case 'I':
			mValue = new boolean[]{
				true,
				true,
				false,
				false,
				false,
				false,
				false,
				mValue[7]
			};
			break;
		case 'J':
		case 'j':
			mValue = new boolean[]{
				false,
				true,
				true,
				true,
				false,
				false,
				true,
				mValue[7]
			};
			break;

		case 'L':
			mValue = new boolean[]{
				true,
				true,
				false,
				false,
				false,
				false,
				true,
				mValue[7]
			};
			break;
		case 'M':
		case 'm':
			mValue = new boolean[]{
				false,
				true,
				false,
				true,
				true,
				false,
				false,
				mValue[7]
			};
			break;
		case 'N':
		case 'n':
			mValue = new boolean[]{
				false,
				true,
				false,
				true,
				false,
				true,
				false,
				mValue[7]
			};
			break;
		case 'P':
		case 'p':
			mValue = new boolean[]{
				true,
				true,
				true,
				false,
				true,
				true,
				false,
				mValue[7]
			};
			break;
		case 'Q':
		case 'q':
			mValue = new boolean[]{
				true,
				false,
				true,
				true,
				true,
				true,
				false,
				mValue[7]
			};
			break;

		case 'R':
		case 'r':
			mValue = new boolean[]{
				false,
				true,
				false,
				false,
				false,
				true,
				false,
				mValue[7]
			};
			break;
		case 'T':
		case 't':
			mValue = new boolean[]{
				true,
				true,
				false,
				false,
				false,
				true,
				true,
				mValue[7]
			};
			break;

		case 'U':
			mValue = new boolean[]{
				true,
				true,
				true,
				true,
				false,
				false,
				true,
				mValue[7]
			};
			break;

		case 'Y':
		case 'y':
			mValue = new boolean[]{
				true,
				false,
				true,
				true,
				false,
				true,
				true,
				mValue[7]
			};
			break;

		case 'c':
			mValue = new boolean[]{
				false,
				true,
				false,
				false,
				false,
				true,
				true,
				mValue[7]
			};
			break;
		case 'h':
			mValue = new boolean[]{
				true,
				true,
				false,
				true,
				false,
				true,
				false,
				mValue[7]
			};
			break;

		case 'i':
			mValue = new boolean[]{
				false,
				false,
				false,
				true,
				false,
				false,
				false,
				mValue[7]
			};
			break;
		case 'l':
			mValue = new boolean[]{
				false,
				true,
				false,
				false,
				false,
				false,
				true,
				mValue[7]
			};
			break;
		case 'o':
			mValue = new boolean[]{
				false,
				true,
				false,
				true,
				false,
				true,
				true,
				mValue[7]
			};
			break;
		case 'u':
			mValue = new boolean[]{
				false,
				true,
				false,
				true,
				false,
				false,
				true,
				mValue[7]
			};
			break;

		// Any character without a case, a space included, blanks all seven segments and keeps the
		// point.
		default:
			mValue = new boolean[]{
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				mValue[7]
			};
			break;
		}
		invalidate();
	}


	/**
	 * Changes only entry 7, in place; showChar carries it over, so the point and the character can
	 * be set in either order.
	 */
	public void showPoint ( boolean show )
	{
		mValue[7] = show;
		invalidate();
	}
}
