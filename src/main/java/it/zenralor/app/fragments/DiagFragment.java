/*
 * Diagnostic screen for the gate status views. A test button moves two gate views forward through
 * states 0 to 6 and wraps back to 0. A ViewStub is filled at random with either the wing or the
 * sliding gate layout, and the GateView found after that is set to state 4.
 */
package it.zenralor.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import it.zenralor.app.R;
import it.zenralor.app.views.GateView;
import it.zenralor.app.views.SlidingGateView;
import it.zenralor.app.views.WingsGateView;

import java.util.Random;

public class DiagFragment extends Fragment {
	GateView gv;
	SlidingGateView sgw;
	WingsGateView gsw;
	Button test;
	ViewStub vs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_diag, container, false);
		gsw =  (WingsGateView) v.findViewById(R.id.gateStatusView1);
		sgw =  (SlidingGateView) v.findViewById(R.id.slidingGateView1);
		test = (Button) v.findViewById(R.id.buttonTest);
		test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps through states 0..6 and wraps; for example, state 3 goes to 4, and state 6
				// goes back to 0.
				if (gsw.getState()<6)
					gsw.changeState(gsw.getState()+1);
				else
					gsw.changeState(0);
				if (sgw.getState()<6)
					sgw.changeState(sgw.getState()+1);
				else
					sgw.changeState(0);
			}
		});
		vs = (ViewStub) v.findViewById(R.id.viewStub1);
		Random random = new Random();
		boolean ran = random.nextBoolean();
		// A new random choice is made each time the view is created, so either layout can appear.
		vs.setLayoutResource((ran) ? R.layout.wing_gate : R.layout.sliding_gate);
		vs.inflate();
		gv = (GateView) v.findViewById(R.id.gateView3);
		gv.changeState(4);
		return v;
	}

}
