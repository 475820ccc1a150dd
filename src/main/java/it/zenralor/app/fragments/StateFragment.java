/*
 * A screen that shows the gate's current state and sends it commands. Creating the view sends one
 * GET_STATE request and starts a ticker with period 750. Each tick alternates between GET_STATE
 * and GET_ERROR requests. MyBluetoothBroadcasts handles the acks: a state ack updates the gate
 * view and status text, and an error ack replaces the status text with the error list. That error
 * text holds until an error ack of zero arrives. The five buttons send single-byte SET_COMMANDS
 * packets and stay disabled for REENABLE_DELAY after each press.
 */
package it.zenralor.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.Delay;
import it.zenralor.app.R;
import it.zenralor.app.TimeTicker;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.views.GateView;
import it.zenralor.app.views.GateViewChooser;

import java.util.ArrayList;
import java.util.Arrays;

public class StateFragment extends Fragment implements View.OnClickListener, TimeTicker.TickerCallback {

    /**
     * Read once at construction; the fragment is retained, so this holds the same object across
     * views.
     */
    private ControlUnit mControl = BluetoothApplication.getInstance().getControlUnit();
    private GateView gateView;

    private MyBluetoothBroadcasts mbtb;

    private TextView textStatus;
    private ViewStub vs;
    private Button buttonPED, buttonSTOP, buttonSS, buttonOPEN, buttonCLOSE;

    private TimeTicker tt;
    /**
     * Flips on every request and picks which one goes next.
     */
    private boolean sentStatusRequest;

    private static final int REENABLE_DELAY = 200;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_state, container, false);
        // Retained; each view made on recreation gets its own ticker and receiver.
        setRetainInstance(true);

        mbtb = new MyBluetoothBroadcasts();

        vs = (ViewStub)v.findViewById(R.id.viewStub1);
        // May leave gateView null; dataReceived checks for that before each state change.
        gateView = GateViewChooser.chooseView(v, vs);

        textStatus	= (TextView)v.findViewById  (R.id.textStatus);
        buttonPED	= (Button)  v.findViewById  (R.id.buttonPED);
        buttonSS	= (Button)  v.findViewById  (R.id.buttonSS);
        buttonOPEN	= (Button)  v.findViewById  (R.id.buttonOPEN);
        buttonCLOSE	= (Button)  v.findViewById  (R.id.buttonCLOSE);
        buttonSTOP	= (Button)  v.findViewById  (R.id.buttonSTOP);

        buttonPED.setOnClickListener(this);
        buttonSS.setOnClickListener(this);
        buttonOPEN.setOnClickListener(this);
        buttonCLOSE.setOnClickListener(this);
        buttonSTOP.setOnClickListener(this);

        tt = new TimeTicker(this, 750);

        // One immediate request, so the state shows before the first tick.
        BluetoothApplication.getInstance().write(new Packet(Packet.GET_STATE, null));
        updateState();

        return v;
    }

    private void updateState(){
        tt.start();
    }

    @Override
    public void onDestroyView() {
        // The ticker and receiver belong to this view; a new view makes its own.
        tt.stop();
        mbtb.unregister();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        tt.stop();
        mbtb.unregister();
        super.onDetach();
    }

    public void sendStatusRequest(){
        if(!isDetached()){
            // The flag starts false, so ticks send STATE, ERROR, STATE, ERROR and so on. The first
            // tick repeats the GET_STATE already sent in onCreateView.
            BluetoothApplication.getInstance().write(new Packet((sentStatusRequest)?Packet.GET_ERROR:Packet.GET_STATE, null));
            sentStatusRequest = !sentStatusRequest;
        }
    }

    @Override
    public void onClick(View v) {
        BluetoothApplication mBtApp = BluetoothApplication.getInstance();
        Packet p = null;

        // Each of the five buttons sends one distinct bit: SS 1, PED 2, CLOSE 4, OPEN 8, STOP 16.
        switch(v.getId()){
            case R.id.buttonSS:
                p = new Packet(Packet.SET_COMMANDS, new byte[]{1});
                break;

            case R.id.buttonPED:
                p = new Packet(Packet.SET_COMMANDS, new byte[]{2});
                break;

            case R.id.buttonOPEN:
                p = new Packet(Packet.SET_COMMANDS, new byte[]{8});
                break;

            case R.id.buttonCLOSE:
                p = new Packet(Packet.SET_COMMANDS, new byte[]{4});
                break;

            case R.id.buttonSTOP:
                p = new Packet(Packet.SET_COMMANDS, new byte[]{16});
                break;
        }

        // Buttons are disabled before the write and re-enabled by Delay after REENABLE_DELAY,
        // which spaces out repeated commands.
        enableButtons(false);
        new Delay(new Delay.DelayCallback() {

            @Override
            public void onFire() {
                // Re-enable buttons after sending COMMAND to the board
                enableButtons(true);
            }
        }, REENABLE_DELAY);

        mBtApp.write(p, false);
    }

    private void enableButtons(boolean enabled){
        buttonSS.setEnabled(enabled);
        buttonPED.setEnabled(enabled);
        buttonCLOSE.setEnabled(enabled);
        buttonOPEN.setEnabled(enabled);
        buttonSTOP.setEnabled(enabled);
    }

    private class MyBluetoothBroadcasts extends BluetoothBroadcasts{

        /**
         * True while the latest error ack reported errors, which stops state acks from overwriting
         * the error text.
         */
        private boolean gotErrors;

        @Override
        protected void statusChanged(int status) {

        }

        @Override
        protected void dataReceived(Packet data) {

            if(Arrays.equals(data.getCommand(), Packet.GET_STATE_ACK)){
                // Keeps the low four bits as the state number; for example, 0x25 gives 5.
                int state = data.getData()[0]&0x0f;

                if(gateView != null) gateView.changeState(state);
                if(mControl != null && !gotErrors) textStatus.setText(mControl.getStatusName(state));
            }

            if(Arrays.equals(data.getCommand(), Packet.GET_ERROR_ACK)){
                // Zero means no errors. The flag is cleared, and the error text stays until the
                // next state ack rewrites it.
                if(data.getData()[0] == 0){
                    gotErrors = false;
                }else{
                    // The errors for that byte are joined with newlines and no trailing newline;
                    // for example, two errors give "A\nB".
                    ArrayList<String> s = mControl.getErrors(data.getData()[0]);
                    gotErrors = true;
                    StringBuilder sb = new StringBuilder();

                    for(int i = 0; i<s.size();i++){
                        sb.append(s.get(i));

                        if(i!=s.size() - 1)
                            sb.append('\n');
                    }

                    textStatus.setText(sb.toString());
                }
            }
        }
    }

    @Override
    public void onTick() {
        sendStatusRequest();
    }
}
