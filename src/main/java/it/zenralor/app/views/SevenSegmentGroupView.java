/*
 * Shows a three-character string as a horizontal row of three SevenSegmentDisplayView children of
 * equal width. Each constructor sets the default colours and the text "888", then builds the
 * children and pushes that text into them. showString, setColor, setBackgroundColor and setPoints
 * all forward to the children.
 */
package it.zenralor.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SevenSegmentGroupView extends LinearLayout
{
	
	
	private SevenSegmentDisplayView[] views = new SevenSegmentDisplayView[3];
	private int mColor;
	private int mBackground;
	private String mString;
	
	

	public SevenSegmentGroupView(Context context)
	{
		super(context);
		// The colours must be set before init, because init copies them into each new child.
		mColor = Color.BLACK;
		mBackground = 0xFFDDDDDD;
		mString = "888";
		
		setOrientation( HORIZONTAL );
		
		init(context, null);
		setString( mString.toCharArray());
		
	}

	public SevenSegmentGroupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mColor = Color.BLACK;
		mBackground = 0xFFDDDDDD;
		mString = "888";
		
		setOrientation( HORIZONTAL );
		
		init( context, null );
		setString( mString.toCharArray() );
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SevenSegmentGroupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mColor = Color.BLACK;
		mBackground = 0xFFDDDDDD;
		mString = "888";
		
		setOrientation( HORIZONTAL );
		

		init( context, null );
		setString( mString.toCharArray() );
		
	}

	public void init(Context context, AttributeSet attrs) 
	{
		for (int i = 0; i < views.length; i++ )
		{
			// Children are built with no attributes, and init does not use its attrs parameter.
			views[ i ] = new SevenSegmentDisplayView ( context, null);
			// Zero width with weight 1 shares the row equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, 0 );
			lp.weight = 1;
			lp.width = 0;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			views[ i ].setColor( mColor );
			views[ i ].setBackgroundColor(mBackground);
			addView( views[i], lp );
		}
	}
	
	public void showString( String str )
	{
		// Exactly three characters are needed because setString reads indexes 0 to 2.
		if( str == null || str.length() != 3 )
			throw new IllegalArgumentException("the string must be 3 characters long and must not be null" );
		
		// An equal string returns without redrawing; any character that showChar has no pattern
		// for is shown blank.
		if( mString == null || !mString.equals( str ) )
		{
			mString = str;
			setString( mString.toCharArray() );
		}
		
		
	}
	
	private void setString( char [] str )
	{
		if( views[ 0 ] != null )
			views[0].showChar(str[ 0 ] );
		if( views[ 0 ] != null )
			views[1].showChar(str[ 1 ] );
		if( views[ 0 ] != null )
			views[2].showChar(str[ 2 ] );
	}
	
	public void setColor( int color )
	{
		// mColor is stored here, but each child's colour is set directly by the loop.
		mColor = color;
		for (int i = 0; i < views.length; i++ )
			views[ i ].setColor( color );
	}
	
	@Override
	public void setBackgroundColor( int background )
	{
		mBackground = background;
		
		for (int i = 0; i < views.length; i++ )
			views[ i ].setBackgroundColor( background );
	}
	
	/**
	 * The points are independent of the text: showChar keeps each child's point flag, so these
	 * stay after a later showString.
	 */
	public void setPoints( boolean left, boolean center, boolean right )
	{
		views[ 0 ].showPoint( left );
		views[ 1 ].showPoint( center );
		views[ 2 ].showPoint( right );
	}
	
	public String getString()
	{
		return mString;
	}

		
}
