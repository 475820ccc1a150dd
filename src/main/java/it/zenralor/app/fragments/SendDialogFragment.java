/*
 * A non-cancelable progress dialog that sends each modified setting of the control unit through
 * Sender. It shows done/total and closes with a toast on completion or error. onCreate gathers the
 * modified settings and, if there are none, shows a toast and dismisses. onCreateView starts the
 * send only once, and retaining the fragment lets that send outlive a configuration change.
 */
package it.zenralor.app.fragments;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.bluetooth.Sender;
import it.zenralor.app.settings.Setting;

import java.util.ArrayList;

public class SendDialogFragment extends DialogFragment {

    /**
     * The application singleton, read once when the fragment is constructed.
     */
    BluetoothApplication mBtApp = BluetoothApplication.getInstance();

    ProgressBar progressSave;
    TextView textProgress;
    Sender s;

    /**
     * The modified settings as of onCreate; only whether the list is empty is used here.
     */
    ArrayList<Setting> toSend;

    LocalBroadcastManager lbm;
    BroadcastReceiver mBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog);
        super.onCreate(savedInstanceState);

        toSend = getItemsToSend();
        if(toSend.isEmpty()){
            Toast.makeText(mBtApp, R.string.text_no_changes, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Keeps the settings' list order. For example, if only the second of three settings is
     * modified, the result holds just that one.
     */
    private ArrayList<Setting> getItemsToSend(){
        ArrayList<Setting> temp = new ArrayList<Setting>();

        for(Setting s : mBtApp.getControlUnit().getSettingList()){
            if(s.isModified()){
                temp.add(s);
            }
        }

        return temp;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        setRetainInstance(true);
        // Back and outside touches cannot close it; only the Sender callbacks dismiss it.
        setCancelable(false);

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_send_dialog, null);

        textProgress = (TextView)v.findViewById(R.id.textProgress);
        progressSave = (ProgressBar)v.findViewById(R.id.progressSave);

        // A retained dialog's view is made again on recreation; its send is already running. With
        // nothing to send the dialog is being dismissed.
        if (s != null || toSend.isEmpty()) return v;

        s = new Sender(new Sender.Callbacks() {

            @Override
            public void onProgress(int done, int total) {
                // The maximum is reset on each update. For example, done 3 of total 10 gives a bar
                // at 3/10 and the text "3/10".
                progressSave.setMax(total);
                progressSave.setProgress(done);
                textProgress.setText(done+"/"+total);
            }

            @Override
            public void onError() {
                Toast.makeText(getActivity(), R.string.text_error_sending, Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            public void finished() {
                Toast.makeText(getActivity(), R.string.text_send_complete, Toast.LENGTH_LONG).show();
                dismiss();
            }
        });

        // s stays in the retained field, which is what the early return above relies on.
        s.startSending();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's teardown during recreation from
        // dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance()){
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
