/*
 * Headless, retained fragment that follows the remote through its learning procedure. The first
 * onCreateView sets up a ticker and a broadcast receiver and sends one GET_STATE request; while
 * the fragment is resumed, each tick sends another request. The first byte of each GET_STATE_ACK
 * goes to the host activity's LearningListener. The low 4 bits are the state, and a clear top bit
 * means learning has ended: state 3 is success and any other state is an error, and both stop
 * polling. Losing the connection restarts polling, and reconnecting afterwards stops it and asks
 * the listener to restart learning.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.Logger;
import it.zenralor.app.TimeTicker;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;

import java.util.Arrays;

public class LearnHeadlessFragment extends Fragment implements
		TimeTicker.TickerCallback {
	private static final int PING_TIME = 1000;
	/**
	 * Guards the one-time setup; with a retained instance, onCreateView runs again after rotation
	 * without creating a second ticker or receiver.
	 */
	private boolean started;
	private TimeTicker tt;
	private MyBluetoothBroadcasts mbb;
	private BluetoothApplication mBtApp = BluetoothApplication.getInstance();
	private LearningListener mListener;

	public LearnHeadlessFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		if (!started) {
			started = true;
			Logger.d("learning was false");
			tt = new TimeTicker(this, PING_TIME);
			mbb = new MyBluetoothBroadcasts();
			BluetoothApplication.getInstance().write(
					new Packet(Packet.GET_STATE, null));
		}
		return null;
	}

	public void send(Packet toSend) {
		// Uses the two-argument write with false, unlike the single-argument write used for
		// polling.
		mBtApp.write(toSend, false);
	}

	@Override
	public void onResume() {
		start();
		super.onResume();
	}

	private void start() {
		if (tt != null)
			tt.start();
		if (mbb != null)
			mbb.register();
	}

	@Override
	public void onStop() {
		// Polling and the receiver are paused in onStop and started again in onResume.
		stop();
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (LearningListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface LearningListener {
		public void onStateReceived(byte state);

		public void onErrorCompleting();

		public void onErrorEntering();

		public void onCompleteLearning();

		public void onEnteringLearning();

		public void onRestartLearning();

	}

	@Override
	public void onTick() {
		mBtApp.write(new Packet(Packet.GET_STATE, null));
	}

	private void stop() {
		if (mbb != null)
			mbb.unregister();
		if (tt != null)
			tt.stop();
	}

	private class MyBluetoothBroadcasts extends BluetoothBroadcasts {

		private boolean connectionlost;

		@Override
		protected void dataReceived(Packet data) {
			if (Arrays.equals(data.getCommand(),
					Packet.GET_STATE_ACK)) {
				// Only the first payload byte carries the state.
				receivedState(data.getData()[0]);
			}
		}

		@Override
		protected void statusChanged(int status) {
			// STATE_AUTH means connected
			if (started && status != BluetoothApplication.STATE_AUTH) {

				LearnHeadlessFragment.this.start();
				connectionlost = true;

			} else if (started && status == BluetoothApplication.STATE_AUTH
					&& connectionlost) {
				// Clearing the flag makes only the first STATE_AUTH after a loss trigger a
				// restart.
				connectionlost = false;

				// if connection restored there was some error in
				// learning the remote
				LearnHeadlessFragment.this.stop();
				if (mListener != null)
					mListener.onRestartLearning();
			}
		}

	}

	private void receivedState(byte state) {
		Logger.d("sent state " + (state & 0x0F) + "to the activity");

		if (mListener != null)
			mListener.onStateReceived((byte) (state & 0x0F));

		// check if the remote is in the correct learning state
		if (state >>> 7 == 0) {
			// state 3 marks the end of learning
			if ((state & 0x0F) != 3) {
				if (mListener != null)
					mListener.onErrorCompleting();
				stop();
			} else {
				if (mListener != null)
					mListener.onCompleteLearning();
				stop();
			}
		}
	}

}
