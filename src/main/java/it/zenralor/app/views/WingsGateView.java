/*
 * Draws a two-wing gate seen from above and animates its state. Coordinates come from the
 * inherited boundings rectangle and unit length: onSizeChangedChild places one hinge at each end
 * of the wall line and sizes the strokes, and the drawing methods read those hinges and skip any
 * that are not yet set. changeState stores the state, starts the TimeTicker for the opening,
 * closing and alarm states, and stops it otherwise. Each tick flips blinking and redraws, so the
 * arrow and alarm marks flash; attach and detach restart and stop that blinking.
 */
package it.zenralor.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;

import it.zenralor.app.TimeTicker;

public class WingsGateView extends GateView implements TimeTicker.TickerCallback {
	
	/**
	 * Each state selects the wing angles in drawGate; opening, closing and alarm also blink.
	 */
	public static final int 	STATE_STOP_MIDDLE 	= 0,
								STATE_OPEN 			= 1,
								STATE_PED 			= 2,
								STATE_CLOSED 		= 3,
								STATE_OPENING 		= 4,
								STATE_CLOSING 		= 5,
								STATE_ALARM			= 6;
	
	Paint gatePaint		= new Paint(Paint.ANTI_ALIAS_FLAG),
		  arrowPaint	= new Paint(Paint.ANTI_ALIAS_FLAG),
		  bckgr_paint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float 	angrad_left, 
					angrad_right, 
					gateThickness,
					wallThickness,
					hingesoffset;
	
	protected boolean blinking;
		
	/**
	 * These stay null until onSizeChangedChild runs, which is why the drawing methods check each
	 * hinge.
	 */
	private PointF[] hinges = new PointF[2];
	
	private TimeTicker tt = new TimeTicker(this, 500);

	public WingsGateView(Context context) {
		super(context);
	}
	
	public WingsGateView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	public WingsGateView(Context context,AttributeSet attr,int defStyle){
		super(context,attr,defStyle);
	}
	

	protected void drawBackground(Canvas canvas){
		Rect cb = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
		
		bckgr_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		bckgr_paint.setColor(0xFF7B7B7B);
				
		// A band across the top, reaching just below the wall line, and the area between the
		// hinges get the first colour; the two side areas below the wall get the second.
		canvas.drawRect(cb.left, cb.top, cb.right, boundings.top+unit+3, bckgr_paint);
		canvas.drawRect(boundings.left+unit, boundings.top+unit, boundings.right-unit, cb.bottom, bckgr_paint);
		
		bckgr_paint.setColor(0xFF41B741);	
		
		canvas.drawRect(cb.left, boundings.top+unit, boundings.left+unit, cb.bottom, bckgr_paint);
		canvas.drawRect(boundings.right-unit, boundings.top+unit, cb.right, cb.bottom, bckgr_paint);
		
	}
	
	protected void drawFixed(Canvas canvas){
		
		gatePaint.setColor(Color.BLACK);
		gatePaint.setStrokeWidth(wallThickness);
		gatePaint.setStyle(Paint.Style.STROKE);
		
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		Rect cb = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
		if(hinges[0] != null)
			canvas.drawLine(cb.left, boundings.top+unit, hinges[0].x, boundings.top+unit, gatePaint);
		if(hinges[1] != null)
			canvas.drawLine(cb.right, boundings.top+unit, hinges[1].x, boundings.top+unit, gatePaint);
	}
	
	protected void drawGate(Canvas canvas){
		// Angles are in radians: 0 lays a wing along the wall toward the centre, and -90 degrees
		// points it straight down, away from the wall. STATE_ALARM has no case, so the wings keep
		// the angles last computed.
		switch ( mState ){
		case STATE_STOP_MIDDLE:
			angrad_left = (float) Math.toRadians(-45);
			angrad_right = (float) Math.toRadians(-45);
			break;
		case STATE_OPEN:
			angrad_left = (float) Math.toRadians(-90);
			angrad_right = angrad_left;
			break;
		case STATE_PED:
			angrad_left = (float) Math.toRadians(-30);
			angrad_right = (float) Math.toRadians(0);
			break;
		case STATE_CLOSED:
			angrad_left = (float) Math.toRadians(0);
			angrad_right = angrad_left;
			break;
		case STATE_OPENING:
		case STATE_CLOSING:
			angrad_left = (float) Math.toRadians(-45);
			angrad_right = (float) Math.toRadians(-45);
			break;
		}
		
		if(blinking){
			if(mState == STATE_OPENING){
				arrowPaint.setColor(Color.GREEN);
				canvas.drawPath(drawArrow(boundings.centerX(), boundings.centerY(),unit/2,180), arrowPaint);
			}else if(mState == STATE_CLOSING){
				arrowPaint.setColor(Color.RED);
				canvas.drawPath(drawArrow(boundings.centerX(), boundings.centerY(), unit/2, 0), arrowPaint);
			}
		}
					
		gatePaint.setStrokeWidth(gateThickness);
		
		// A wing's end point is its hinge plus unit*cos(a) across and minus unit*sin(a) down,
		// mirrored in x for the right wing. Example: a = -90 degrees gives cos 0 and sin -1, so
		// the wing ends unit pixels straight below its hinge.
		if(hinges[0] != null)
			canvas.drawLine(hinges[0].x, boundings.top+unit+hingesoffset, (float)(hinges[0].x+unit*Math.cos(angrad_left)), (float)(hinges[0].y+hingesoffset-unit*Math.sin(angrad_left)), gatePaint);
		if(hinges[1] != null)
			canvas.drawLine(hinges[1].x, boundings.top+unit+hingesoffset, (float)(hinges[1].x-unit*Math.cos(angrad_right)), (float)(hinges[1].y+hingesoffset-unit*Math.sin(angrad_right)), gatePaint);
		
		if(mState == STATE_ALARM && blinking){
			drawAlarm(canvas, boundings.centerX(), boundings.centerY(), unit*0.25f, arrowPaint);
		}
	}
	
	/**
	 * Returns the point on the unit circle at the given angle in degrees.
	 */
	protected PointF edge(float angle,PointF in){
		return new PointF((float)Math.cos(Math.toRadians(angle)),(float)Math.sin(Math.toRadians(angle)));
	}
	
	protected void onSizeChangedChild( int w, int h, int oldw, int oldh ) {
		hinges[0] = new PointF(boundings.left+unit,boundings.top+unit);
		hinges[1] = new PointF(boundings.right-unit,boundings.top+unit);
		// Strokes scale with the mean of width and height. Example: 200 by 100 gives 150, so the
		// wall is 7.5 thick and the gate 3.75; the 1.875 offset shifts each wing down so its lower
		// edge lines up with the wall's lower edge.
		wallThickness = ((boundings.width()+boundings.height())/2.0f)*0.05f;
		gateThickness = ((boundings.width()+boundings.height())/2.0f)*0.025f;
		hingesoffset = (wallThickness-gateThickness)/2;
		invalidate();
	}
	
	public void changeState(int newState){
		// Repeating the current state does nothing, so the ticker is not restarted.
		if(newState != mState){
			mState = newState;
			if(mState == STATE_OPENING || mState == STATE_CLOSING || mState == STATE_ALARM )
				startBlinking();
			else stopBlinking();
			invalidate();
		}
	}
	
	private void startBlinking(){
		tt.start();
	}
	
	private void stopBlinking(){
		tt.stop();
	}
	
	public int getState(){
		return mState;
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// Blinking stopped at detach starts again with the view.
		if(mState == STATE_OPENING || mState == STATE_CLOSING || mState == STATE_ALARM )
			startBlinking();
	}

	@Override
	protected void onDetachedFromWindow(){
		stopBlinking();
		super.onDetachedFromWindow();
	}

	@Override
	public void onTick() {
		// Toggling on each tick makes the marks that are drawn only while blinking is true appear
		// on every other tick.
		if(blinking)
			blinking = false;
		else
			blinking = true;
		invalidate();
	}	

}
