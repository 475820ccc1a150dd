/*
 * Picks the gate drawing that matches the current control unit's type, inflates it into the given
 * ViewStub, then finds the inflated GateView by id. The two chooseView overloads differ only in
 * where that lookup starts, an Activity or a View. Both return null when there is no control unit,
 * because nothing is inflated then.
 */
package it.zenralor.app.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;

public class GateViewChooser{

	public static GateView chooseView(Activity ctx, ViewStub stub)
	{
		if ( ctx == null || stub == null )
			throw new IllegalArgumentException();

		GateView gate = null;

		// The lookup runs only after the stub has been inflated, so a missing control unit gives
		// null.
		if ( inflateLayout( stub ) )
			gate = (GateView) ctx.findViewById( R.id.gateView3 );

		return gate;

	}

	public static GateView chooseView ( View view, ViewStub stub )
	{
		if ( view == null || stub == null )
			throw new IllegalArgumentException();

		GateView gate = null;

		if ( inflateLayout( stub ) )
			gate = (GateView) view.findViewById( R.id.gateView3 );

		return gate;
	}


	private static boolean inflateLayout ( ViewStub stub )
	{
		// The shared control unit is read again on every call.
		ControlUnit cu = BluetoothApplication.getInstance().getControlUnit();
		if ( cu == null )
			return false;

		
		
		int unitType = cu.getType();

		
		// Only the wing and sliding types pick a layout. Any other type inflates the layout the
		// stub already has.
		switch (unitType)
		{
		case ControlUnit.TYPE_WING_GATE:
			stub.setLayoutResource( R.layout.wing_gate );
			break;
			
		case ControlUnit.TYPE_SLIDING_GATE:
			stub.setLayoutResource( R.layout.sliding_gate );
			break;
			
		default:
			break;
		}

		stub.inflate();
		return true;
	}
}
