/*
 * Runs a settings download as a modal dialog, and creating the view starts a SettingsDownloader.
 * Its progress callback writes a done/total text. On finish it shows a toast, tells the host
 * activity and dismisses; on error it shows a toast and dismisses without telling the host. The
 * host activity must implement OnLoadFinishedListener, which is held only between onAttach and
 * onDetach.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.zenralor.app.R;
import it.zenralor.app.bluetooth.SettingsDownloader;

/**
 * Downloads the unit's settings with SettingsDownloader, showing progress like SendDialogFragment,
 * then tells the host activity through OnLoadFinishedListener.
 */
public class ReceiveDialogFragment extends DialogFragment {

    public interface OnLoadFinishedListener {
        public void onLoadFinished();
    }

    ProgressBar progressSave;
    TextView textProgress;
    private OnLoadFinishedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time if the host activity does not implement the
        // listener.
        mListener = (OnLoadFinishedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so the dialog is built without a title and with
        // the app's dialog style.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setRetainInstance(true);
        // Not cancelable: back or a touch outside cannot close the dialog while the download runs,
        // so only onFinish or onError end it.
        setCancelable(false);

        View v = inflater.inflate(R.layout.fragment_send_dialog, container, false);
        textProgress = (TextView) v.findViewById(R.id.textProgress);
        progressSave = (ProgressBar) v.findViewById(R.id.progressSave);
        // The bar only spins; the counts go to textProgress, e.g. "3/10".
        progressSave.setIndeterminate(true);

        new SettingsDownloader(new SettingsDownloader.Callbacks() {

            @Override
            public void onProgress(int done, int toGet) {
                textProgress.setText(done + "/" + toGet);
            }

            @Override
            public void onFinish() {
                Toast.makeText(getActivity(), R.string.text_load_complete, Toast.LENGTH_SHORT).show();
                // After onDetach the listener is null, so a late finish skips the callback.
                if (mListener != null) {
                    mListener.onLoadFinished();
                }
                dismiss();
            }

            @Override
            public void onError() {
                // An error dismisses without calling the listener, so the host hears only of
                // successful loads.
                Toast.makeText(getActivity(), R.string.text_invalid_params, Toast.LENGTH_LONG).show();
                dismiss();
            }
        }).download();

        return v;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
}
