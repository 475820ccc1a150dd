/*
 * A compound widget that edits an integer between min and max in steps. A tap on either button
 * moves one step, a long press repeats steps through a Handler, and a horizontal fling on the
 * widget jumps ten steps. Each step is clamped to the range and shown through displayValue; when a
 * TimeSetting is attached, displayValue also writes the value into it and shows the setting's
 * readable text. Changes reach an optional listener on taps, on flings, on release of a held
 * button, on each tick of the TimeTicker that runs while a button is held, and on detach. Range,
 * step and value survive recreation through a Bundle in the saved state.
 */
package it.zenralor.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenralor.app.R;
import it.zenralor.app.TimeTicker;
import it.zenralor.app.settings.TimeSetting;

public class ValuePicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener,View.OnTouchListener, TimeTicker.TickerCallback{
	
	public interface onValueChangedListener{
		public void onValueChanged(int value);
	}
	
	
	public static final int DEFAULT_MIN_VALUE = 0;
	public static final int DEFAULT_MAX_VALUE = 900;
	public static final int DEFAULT_VALUE = 0;
	public static final int DEFAULT_STEP = 1;
	
	/**
	 * Defaults apply until setSetting or a restored state replaces them; each step below clamps
	 * value into min..max.
	 */
	private int value = DEFAULT_VALUE, step = DEFAULT_STEP, min = DEFAULT_MIN_VALUE, max = DEFAULT_MAX_VALUE;
	/**
	 * Counts the repeats of the current long press; it chooses the repeat delay and is reset when
	 * the repeat ends or is cancelled.
	 */
	private int incrementsCounter = 0;
	
	private Button increment, decrement;
	private TextView valueDisplay;
	private Handler incrementsHandler;
	private TimeTicker tt;
	private onValueChangedListener mListener;
	private TimeSetting mSetting;
	
	public ValuePicker(Context context){
		this(context,null);
	}
	
	public ValuePicker(Context context, AttributeSet attrs){
		super(context,attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		// Attaching to this layout makes the inflated views direct children, so the lookups below
		// depend on their order in the layout: decrement, display, increment.
		li.inflate(R.layout.valuepicker, this, true);
		
		increment = (Button) getChildAt(2);
		decrement = (Button) getChildAt(0);
		valueDisplay = (TextView) getChildAt(1);
		
		// Started on a long press and stopped on release or detach; each onTick reports the
		// current value to the listener while a button is held.
		tt = new TimeTicker(this,500);
		
		// Repeats the step while a button is held, speeding up after 10 repeats
		incrementsHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				// Message 1 steps up and reposts itself; after ten repeats the delay drops from
				// 100 ms to 5 ms. Example: step 5, max 900, value 897 gives 902, which is clamped
				// to 900; the next message finds value at max, so it resets the counter, gives
				// haptic feedback and unpresses the button, which ends the chain.
				if(msg.what == 1){
					if(value < max){
						value += step;
						if(value > max)value = max;
						
						displayValue();
						incrementsHandler.sendEmptyMessageDelayed(1,incrementsCounter>=10?(long)5:(long)100);
						incrementsCounter++;
					}else{
						incrementsCounter = 0;
						performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						increment.setPressed(false);
					}
				}
				
				// Message 2 mirrors message 1 downward and clamps at min.
				if(msg.what == 2){
					
					if(value > min){
						value -= step;
						if(value < min)value = min;
						
						displayValue();
						incrementsHandler.sendEmptyMessageDelayed(2,incrementsCounter<10?(long)100:(long)5);
						incrementsCounter++;
					}else{
						incrementsCounter = 0;
						performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						decrement.setPressed(false);
					}
				}
				
				return true;
			}
		});
		
		displayValue();
		
		increment.setOnClickListener(this);
		decrement.setOnClickListener(this);
		increment.setOnLongClickListener(this);
		decrement.setOnLongClickListener(this);
		increment.setOnTouchListener(this);
		decrement.setOnTouchListener(this);
		
		// Touches on the widget itself go to the gesture listener for fling detection.
		setOnTouchListener(this.new MySimpleGestureListener(context));
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The repeat starts only when there is room to move. Returning true consumes the long
		// press, so Android does not also fire a click on release.
		if(v.equals(increment)){
			if(value < max){
				incrementsHandler.sendEmptyMessage(1);
			}
		}else if(v.equals(decrement)){
			if(value > min ){
				incrementsHandler.sendEmptyMessage(2);
			}
		}
		tt.start();
		return true; 
	}
	
	/**
	 * With a setting attached, the value is pushed into it before its readable text is shown, so
	 * the setting holds the displayed value.
	 */
	private void displayValue(){
		if(mSetting != null){
			mSetting.setValue(value);
			valueDisplay.setText(mSetting.getReadableValue());
		}else{
			valueDisplay.setText(Integer.toString(value));
		}	
	}
	
	@Override
	public void onClick(View v) {
		// One step per tap, clamped. At a limit nothing changes and only haptic feedback is given.
		if(v.equals(increment)){
			if(value < max){
				value += step;
				if(value > max) value = max;
				displayValue();
				if(mListener  != null) mListener.onValueChanged(value);
			}else{
				this.performHapticFeedback(3);
			}	
		}else if(v.equals(decrement)){
			if(value > min){
				value -= step;
				if(value < min) value = min;
				displayValue();
				if(mListener  != null) mListener.onValueChanged(value);
			}else{
				this.performHapticFeedback(3);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Release, or a cancel from a parent taking the gesture, stops the repeat for that button
		// and reports the final value.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			
			if(v.equals(increment)){
				incrementsHandler.removeMessages(1);
				incrementsCounter = 0;
			}else if(v.equals(decrement)){
				incrementsHandler.removeMessages(2);
				incrementsCounter = 0;
			}
			tt.stop();
			if(mListener  != null) mListener.onValueChanged(value);
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Rect viewBound = new Rect(0, 0, v.getWidth(), v.getHeight());
			// Because the action equals ACTION_MOVE exactly, its pointer-index bits are zero, so
			// this yields 0 and the first pointer is tested.
			int touchedIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			float x = event.getX(touchedIndex);
			float y = event.getY(touchedIndex);
			// Dragging a finger off the button cancels both repeat directions; the ticker keeps
			// running until release.
			if (!viewBound.contains((int) x, (int) y)) {
				incrementsHandler.removeMessages(1);
				incrementsHandler.removeMessages(2);
				incrementsCounter = 0;
			}
		}
		// Returning false lets the button still handle the event, so its pressed state, click and
		// long click keep working.
		return false;
	}
	
	@Override
	protected Parcelable onSaveInstanceState(){
		Parcelable superState = super.onSaveInstanceState();
		// The keys written here must match those read in onRestoreInstanceState; the attached
		// setting itself is not saved.
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", superState);
		bundle.putInt("min", min);
		bundle.putInt("max", max);
		bundle.putInt("value", value);
		bundle.putInt("step", step);
		return bundle;
	}
	
	/**
	 * A null setting is ignored. Otherwise range, step and value are taken from it as given,
	 * without clamping.
	 */
	public void setSetting(TimeSetting ts){
		if(ts != null){
			mSetting = ts;
			value = mSetting.getValue();
			min = mSetting.getMin();
			max = mSetting.getMax();
			step = mSetting.getStep();
			displayValue();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state){
		if(state != null){
			// The state is the Bundle built in onSaveInstanceState. displayValue below also pushes
			// the restored value into any setting attached earlier.
			Bundle bundle = (Bundle) state;
			Parcelable superState = bundle.getParcelable("superState");
			super.onRestoreInstanceState(superState);
			min = bundle.getInt("min",DEFAULT_MIN_VALUE);
			max = bundle.getInt("max",DEFAULT_MAX_VALUE);
			value = bundle.getInt("value",DEFAULT_VALUE);
			step = bundle.getInt("step",DEFAULT_STEP);
			displayValue();
		}
	}
	
	private void swipeIncrement(){
		// A fling moves ten steps, clamped. Example: step 1, value 895, max 900 gives 905, so
		// value becomes 900.
		int inc = step*10;
		if((value+inc) <= max ) value +=inc;
		else value = max;
		this.performHapticFeedback(0);
		displayValue();
		if(mListener  != null) mListener.onValueChanged(value);
	}
	
	private void swipeDecrement(){
		int dec = step*10;
		if((value-dec) >= min ) value -= dec;
		else value = min;
		this.performHapticFeedback(0);
		displayValue();
		if(mListener  != null) mListener.onValueChanged(value);
	}
	
	@Override
	protected void onDetachedFromWindow(){
		incrementsHandler.removeMessages(1);
		incrementsHandler.removeMessages(2);
		tt.stop();
		// Pending repeats and the ticker are stopped so nothing fires after the view is gone; the
		// listener still gets the final value.
		if(mListener  != null) mListener.onValueChanged(value);
		super.onDetachedFromWindow();
	}
	
	private class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {
		
		GestureDetector gd;
		ViewConfiguration vc;
				
		public MySimpleGestureListener(Context context){
			gd = new GestureDetector(context.getApplicationContext(),this);
			vc = ViewConfiguration.get(context);
		}
		
		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {			
			// A fling counts only with horizontal speed above twice the platform minimum fling
			// velocity and horizontal travel beyond the touch slop. A leftward fling (negative
			// velocityX) increments.
			if( (vc.getScaledMinimumFlingVelocity()*2) < Math.abs(velocityX) && vc.getScaledTouchSlop() < Math.abs(e1.getX()-e2.getX()) ){
				if(velocityX < 0) swipeIncrement();	//FLING_LEFT
				else swipeDecrement();				//FLING_RIGHT
			}	
			return super.onFling(e1, e2, velocityX, velocityY);
	    }

	    /**
	     * Claiming the down event makes onTouch return true for it, so the detector receives the
	     * rest of the gesture and can see the fling.
	     */
	    @Override public boolean onDown(MotionEvent e) {
	         return true;
	    }
	    
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gd.onTouchEvent(event);
		}		
	}
	
	public void setListener(onValueChangedListener lis){
		mListener = lis;
	}

	@Override
	public void onTick() {
		if(mListener != null)mListener.onValueChanged(value);
	}
	
	@Override 
	public void setEnabled(boolean e){
		// LinearLayout does not pass its enabled state to its children, so the buttons and the
		// text are set as well.
		super.setEnabled(e);
		this.increment.setEnabled(e);
		this.decrement.setEnabled(e);
		this.valueDisplay.setEnabled(e);
	}
}
