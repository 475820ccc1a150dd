/*
 * A headless, retained fragment that runs two background jobs for its activity. One lists saved
 * files for the connected control unit through FindFile. The other writes the control unit's code
 * and setting values to an XML file with Simple XML's Persister. Results return through
 * SaveCallbacks: gotFiles after the list is stored, to be read with getFileList, and finished
 * after a successful save. Retaining the fragment keeps running tasks alive across activity
 * recreation, while onAttach re-reads the OFFLINE flag and rebinds the listener.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;
import it.zenralor.app.files.FindFile;
import it.zenralor.app.files.SaveHolder;
import it.zenralor.app.settings.Setting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SaveFileFragment extends Fragment implements FindFile.FindFileListener {

    SaveCallbacks mListener;
    File file;

    /**
     * An AsyncTask executes only once. onPostExecute replaces it after a failed write so saveFile
     * can try again.
     */
    SaveToFileTask saveTask = new SaveToFileTask();
    private ArrayList<File> filelist;
    /**
     * Comes from the intent's OFFLINE extra, default false. When true, a successful save makes the
     * saved values the settings' defaults.
     */
    private boolean offline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Has no view of its own. Retaining it keeps the tasks and their results through
        // configuration changes.
        setRetainInstance(true);
        return null;
    }

    public ArrayList<File> getFileList() {
        return filelist;
    }

    public void findFiles(File path){
        // The control unit's code is passed to FindFile; results arrive in fileListReady.
        FindFile ff = new FindFile(this, BluetoothApplication.getInstance().getControlUnit().getCode());
        ff.execute(path);
    }

    public void saveFile(File f){
        // doInBackground writes to this field, not to its files argument.
        file = f;
        try {
            // A failure here is only logged; the Persister write then raises its own error, which
            // sets failed.
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveTask.execute(f);
    }

    @Override
    public void onAttach(Activity activity) {
        offline = activity.getIntent().getBooleanExtra("OFFLINE", false);
        super.onAttach(activity);
        try{
            // If the activity does not implement SaveCallbacks, mListener stays null and the null
            // checks skip every callback.
            mListener = (SaveCallbacks)activity;
        }catch(ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    private class SaveToFileTask extends AsyncTask<File, Void, Void>{

        /**
         * Captured when the task object is built, which happens with the fragment and again after
         * each failure.
         */
        ControlUnit toSave = BluetoothApplication.getInstance().getControlUnit();

        SaveHolder holder;
        private boolean failed;
        @Override
        protected void onPreExecute() {
            // The snapshot is taken on the UI thread before the write, so the background thread
            // reads only holder.
            holder = new SaveHolder();
            holder.code = toSave.getCode();
            for(Setting s : toSave.getSettingList()){
                holder.settings.put(s.getCode(), s.getValue());
            }
        }

        @Override
        protected Void doInBackground(File... files) {
            Serializer s = new Persister();
            try {
                // Any exception is caught and recorded in failed, which onPostExecute reads on the
                // UI thread.
                s.write(holder, file);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed write changes nothing and says so; the screen stays open for another try.
            if (failed) {
                saveTask = new SaveToFileTask();
                Toast.makeText(BluetoothApplication.getInstance(), R.string.text_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if(offline){
                for(Setting s : toSave.getSettingList()){
                    s.setCurrentValueAsDefault();
                }
            }
            // The listener is null while the activity is being recreated; finished is then not
            // delivered.
            if (mListener != null) {
                mListener.finished();
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onError() {
        // TODO notify error
    }

    @Override
    public void fileListReady(ArrayList<File> result) {
        // Stored before notifying, so gotFiles can call getFileList right away.
        filelist = result;
        if (mListener != null) {
            mListener.gotFiles();
        }
    }

    public interface SaveCallbacks{
        public void finished();
        public void gotFiles();
    }
}
