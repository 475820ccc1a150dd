/*
 * Loads one control unit description from XML files kept in the app's external "xml" files
 * directory, where each unit has its own subdirectory holding a ControlUnit.xml. startLoading
 * copies the bundled assets into those subdirectories when none exist yet or when the asset count
 * differs from the index; otherwise it moves update XMLs from the Zenralor/updates folder on
 * external storage. Either path then builds or reads index.xml and finally looks the unit up by
 * the two-byte code. The steps are chained AsyncTasks whose onPostExecute starts the next step,
 * and a step that records an error stops the chain. Background errors are posted through mHandler,
 * and the loading and finished flags are shared by every step.
 */
package it.zenralor.app.files;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import it.zenralor.app.ControlUnit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ControlUnitLoader {

    /**
     * Name of the file that each unit directory must hold; AssetCopier and Updater write it, and
     * IndexCreator indexes only directories that contain it.
     */
    private static final String cu_filename = "ControlUnit.xml";
    /**
     * Lives in mPath and maps each numeric code to a unit's directory name and file name, as
     * modelled by IndexFile.
     */
    private static final String INDEX = "index.xml";

    /**
     * Either null or exactly two bytes, as the constructor enforces; LoadCu reads the two bytes as
     * a big-endian 16-bit key, and a null code makes findCU report a null result without loading
     * anything.
     */
    byte[] mCode;

    Context mContext;
    /**
     * Root for the copied units, the index and the update targets.
     */
    File mPath;

    LoaderCallbacks mListener;

    /**
     * Makes startLoading ignore calls while a load runs; it is cleared by mHandler on any posted
     * error, by LoadCu when it ends, by findCU when there is no code, and on the early failure
     * paths of startLoading.
     */
    private boolean loading;
    /**
     * Set after the first delivered result, so that a second task chain started by the same load
     * does not report a second unit.
     */
    private boolean finished = false;

    /**
     * Background steps post a LoaderError as msg.obj, so onError runs on the thread that built the
     * loader rather than on a worker thread.
     */
    Handler mHandler;

    public interface LoaderCallbacks {
        public void onLoadComplete(ControlUnit result);

        public void onError(LoaderError e);
    }

    /**
     * STORAGE_NOT_AVAILABLE comes when external storage is not mounted, IO_ERROR from asset, copy,
     * move and code-attribute failures, and SERIALIZER_ERROR from failures to read a unit or to
     * read or write the index.
     */
    public enum LoaderError {
        STORAGE_NOT_AVAILABLE,
        CU_NOT_FOUND,
        IO_ERROR,
        SERIALIZER_ERROR,
        FILE_ERROR
    }

    /**
     * Rejects a null context and any code that is not exactly two bytes long; a null code is
     * accepted and means that no unit is wanted.
     */
    public ControlUnitLoader(byte[] code, Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (code != null && code.length != 2) {
            throw new IllegalArgumentException();
        }

        mCode = code;
        mContext = context;
        mPath = mContext.getExternalFilesDir("xml");

        // handling listener's error callback
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any background error ends the current load, so that startLoading can be called
                // again.
                loading = false;
                if (mListener != null) {
                    mListener.onError((LoaderError) msg.obj);
                }
                return true;
            }
        });
    }

    /**
     * A non-empty list of subdirectories is taken to mean the assets were copied before; a null
     * result from listFiles counts as no copies.
     */
    private boolean checkExisting() {
        File[] files = mPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        return files != null && files.length != 0;
    }

    /**
     * Reports IO_ERROR straight to the listener on the calling thread, both when listing throws
     * and when it yields null.
     */
    private String[] getAssets() {
        try {
            String[] files = mContext.getAssets().list("xml");
            if (files != null)
                return files;
        } catch (IOException e) {
            if (mListener != null)
                mListener.onError(LoaderError.IO_ERROR);
            return null;
        }
        if (mListener != null)
            mListener.onError(LoaderError.IO_ERROR);
        return null;
    }

    /**
     * Copies the control unit files from the assets to external storage when
     * needed, applies pending updates and then loads the requested control unit.
     */
    public synchronized void startLoading() {
        if (loading)
            return;

        File f = new File(mPath, INDEX);
        IndexFile xf = null;
        Serializer serializer = new Persister();
        String[] files = getAssets();
        boolean update = false;

        // Set before the storage check, so that the check's failure path has to clear it again.
        loading = true;

        if (!checkMounted()) {
            loading = false;
            if (mListener != null)
                mListener.onError(LoaderError.STORAGE_NOT_AVAILABLE);
            return;
        }

        // An unreadable index reports IO_ERROR but does not stop the load; a missing one (first
        // use) is built below. `xf` stays null, so no update is forced by the count check.
        try {
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));
            xf = serializer.read(IndexFile.class, fis);
            fis.close();
        } catch (Exception e) {
            if (mListener != null && f.exists()) {
                mListener.onError(LoaderError.IO_ERROR);
            }
        }

        // Example: 5 bundled asset files against an index of 4 entries sets update, so the copier
        // fills in the missing unit and the index is rebuilt.
        if (files != null && xf != null && xf.entries.size() != files.length) {
            update = true;
        }

        // Copies the assets when no unit directory exists yet or when the counts differ; otherwise
        // it looks for update files.
        if (!checkExisting() || update) {
            if (files != null) {
                AssetCopier assetCopier = new AssetCopier();
                assetCopier.execute(files);
            } else {
                loading = false;
                if (mListener != null)
                    mListener.onError(LoaderError.IO_ERROR);
            }
            // The rebuild starts right after the copier rather than from its onPostExecute, and
            // the copier also ends in checkIndex, so two lookups can follow; finished keeps the
            // delivered result single.
            if (update)
                createIndex();
        } else {
            update();
        }
    }

    private boolean checkMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as not available.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public void setListener(LoaderCallbacks listener) {
        mListener = listener;
    }

    /**
     * A missing index is built first, which then calls findCU itself; an existing index leads
     * straight to the lookup.
     */
    private void checkIndex() {
        File f = new File(mPath, INDEX);
        if (!f.exists()) {
            createIndex();
        } else {
            findCU();
        }
    }

    private void update() {
        Updater u = new Updater();

        // Holds the single primary external storage root, which is the only place searched for
        // updates.
        String[] paths = {Environment.getExternalStorageDirectory().toString()};
        // With no update XMLs the index is checked right away; otherwise Updater moves them into
        // place first.
        if (paths.length == 0 || !checkUpdates(paths)) {
            checkIndex();
        } else {
            u.execute(paths);
        }
    }

    /**
     * Returns true as soon as any path has a readable Zenralor/updates folder with at least one
     * .xml file in it.
     */
    public boolean checkUpdates(String[] paths) {
        for (String pa : paths) {
            File f = new File(pa + "/Zenralor/updates/");
            if (f.exists() && f.canRead()) {
                File[] xmls = f.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".xml");
                    }
                });
                if (xmls != null && xmls.length > 0)
                    return true;
            }
        }

        return false;
    }

    private void createIndex() {
        IndexCreator indexCreator = new IndexCreator();
        indexCreator.execute();
    }

    /**
     * With no code the listener receives null and the load ends; otherwise LoadCu reads the unit
     * that index.xml names for the code.
     */
    private void findCU() {
        if (mCode == null) {
            if (mListener != null) {
                mListener.onLoadComplete(null);
            }
            loading = false;
        } else {
            File f = new File(mPath, INDEX);
            if (f.exists()) {
                LoadCu loadCu = new LoadCu();
                loadCu.execute(f);
            }
        }
    }

    /**
     * Reads the index, turns mCode into its key and parses the file at mPath/name/filename into a
     * ControlUnit; each failure posts SERIALIZER_ERROR and yields null.
     */
    private class LoadCu
            extends AsyncTask<File, Void, ControlUnit> {

        /**
         * Stops onPostExecute from delivering anything after a failure that was already posted.
         */
        private boolean gotErrors;

        @Override
        protected ControlUnit doInBackground(File... params) {
            File f = params[0];
            Serializer s = new Persister();
            IndexFile xf;
            ControlUnit cu;

            try {
                BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));
                xf = s.read(IndexFile.class, fis);
                fis.close();
            } catch (Exception e) {
                if (mListener != null) {
                    mHandler.obtainMessage(0, LoaderError.SERIALIZER_ERROR).sendToTarget();
                }
                gotErrors = true;
                return null;
            }

            // the two code bytes form a big-endian key into the index
            int hi = (mCode[0] & 0xff) << 8;
            int lo = mCode[1] & 0xff;
            // Example: code {0x01, 0x2A} gives 256 + 42 = 298; the & 0xff keeps bytes above 0x7F
            // positive, so {0xFF, 0x00} gives 65280 rather than a negative key.
            int index = hi + lo;
            if (xf == null)
                return null;
            try {
                // HashMap.get returns null for an unknown key, and reading its name then throws
                // the NullPointerException handled below.
                BufferedInputStream fis = new BufferedInputStream(new FileInputStream(new File(mPath, xf.entries.get(index).name + File.separatorChar + xf.entries.get(index).filename)));
                cu = s.read(ControlUnit.class, fis);
                fis.close();
            } catch (NullPointerException e) {
                try {
                    // the code is not in the index: rebuild it here and look once more
                    new IndexCreator().doInBackground();
                    xf = s.read(IndexFile.class, new File(mPath, INDEX));
                    BufferedInputStream fis = new BufferedInputStream(new FileInputStream(new File(mPath, xf.entries.get(index).name + File.separatorChar + xf.entries.get(index).filename)));
                    cu = s.read(ControlUnit.class, fis);
                    fis.close();
                } catch (Exception e1) {
                    if (mListener != null) {
                        mHandler.obtainMessage(0, LoaderError.SERIALIZER_ERROR).sendToTarget();
                    }
                    gotErrors = true;
                    e.printStackTrace();
                    return null;
                }
            } catch (Exception e) {
                if (mListener != null) {
                    mHandler.obtainMessage(0, LoaderError.SERIALIZER_ERROR).sendToTarget();
                }
                gotErrors = true;
                e.printStackTrace();
                return null;
            }
            return cu;
        }

        @Override
        protected void onPostExecute(ControlUnit result) {
            // Only an error-free, non-null unit is delivered, and only once per loader; loading is
            // cleared in every case.
            if (!gotErrors)
                if (result != null) {
                    if (mListener != null) {
                        if (!finished) {
                            mListener.onLoadComplete(result);
                            finished = true;
                        }
                    }
                }
            loading = false;
        }
    }

    /**
     * For each asset it reads the name attribute of the first CU tag to pick the directory
     * mPath/name, then copies the asset there as ControlUnit.xml; a unit file that already exists
     * is kept, so changed units arrive only through Updater.
     */
    public class AssetCopier
            extends AsyncTask<String[], Void, Void> {

        private boolean gotErrors;

        public AssetCopier() {
            gotErrors = false;
        }

        @Override
        protected Void doInBackground(String[]... params) {
            String[] list = params[0];
            for (String s : list) {
                File f = new File(mPath, getPath(s));
                // mkdirs leaves an existing directory as it is.
                f.mkdirs();
                f = new File(f, cu_filename);
                if (!f.exists()) {
                    try {
                        InputStream input = mContext.getAssets().open("xml"
                                + File.separatorChar + s);
                        FileOutputStream output = new FileOutputStream(f);

                        // Copies the asset in 1024-byte chunks until read returns -1.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                        }
                        input.close();
                        output.close();
                    } catch (IOException e) {
                        gotErrors = true;
                        if (mListener != null)
                            mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                        // The partly written file is removed so that a later run copies it again,
                        // and the remaining assets are skipped.
                        if (f.exists())
                            f.delete();
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            return null;
        }

        /**
         * Returns the name attribute of the first CU start tag in the asset, or null if there is
         * none or parsing fails.
         */
        private String getPath(String s) {
            String path = null;
            try {
                InputStream xml = mContext.getAssets().open("xml"
                        + File.separatorChar + s);
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput(xml, null);

                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG
                            && xpp.getName().equals("CU")) {
                        path = xpp.getAttributeValue(null, "name");
                        break;
                    }
                }
                xml.close();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }

            return path;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a complete copy goes on to checkIndex.
            if (!gotErrors)
                checkIndex();
        }
    }

    /**
     * Moves each update XML into mPath/name/ControlUnit.xml, where name comes from the file's
     * first CU tag, replacing any earlier copy; the first failed move posts IO_ERROR and ends the
     * pass.
     */
    private class Updater
            extends AsyncTask<String, Void, Void> {

        private boolean gotErrors;
        /**
         * A brand-new unit needs a fresh index, while replacing an existing unit keeps its index
         * entry valid, since the entry's name and file name stay the same.
         */
        private boolean edited = false;

        public Updater() {
        }

        @Override
        protected Void doInBackground(String... params) {
            FilenameFilter xmlFil = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".xml");
                }
            };

            for (String path : params) {
                File folder = new File(path + "/Zenralor/updates/");
                if (folder.exists() && folder.isDirectory()) {
                    File[] xmls = folder.listFiles(xmlFil);
                    for (File xml : xmls) {
                        String name = getPath(xml);
                        // This skips update files with no CU name, and those whose CU name
                        // resolves outside mPath, for example "../x". Canonical paths resolve ".."
                        // and symlinks before the comparison. A skipped file stays in the updates
                        // folder.
                        if (name == null)
                            continue;
                        File dir = new File(mPath, name);
                        if (!isWithinBase(dir))
                            continue;
                        dir.mkdirs();
                        File target = new File(dir, cu_filename);
                        // Checked before the move, because moving creates the target.
                        if (!target.exists())
                            edited = true;
                        try {
                            moveFile(xml, target);
                        } catch (FileNotFoundException e) {
                            if (mListener != null)
                                mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                            gotErrors = true;
                            return null;
                        } catch (IOException e) {
                            if (mListener != null)
                                mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                            gotErrors = true;
                            return null;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Example: with base /a/xml, the name "../x" resolves to /a/x and is rejected; the
         * separator suffix also rejects a sibling such as /a/xml2, which a bare prefix test would
         * let through.
         */
        private boolean isWithinBase(File f) {
            try {
                String base = mPath.getCanonicalPath();
                String path = f.getCanonicalPath();
                return path.equals(base) || path.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The source is deleted only after the whole copy has finished and both streams are
         * closed; if the copy throws, the update file stays where it is.
         */
        private void moveFile(File source, File dest)
                throws FileNotFoundException, IOException {
            FileInputStream fis = new FileInputStream(source);
            FileOutputStream fos = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fis.close();
            fos.close();

            source.delete();
        }

        /**
         * Same lookup as the asset version, but reading from a file on disk.
         */
        private String getPath(File s) {
            String path = null;
            try {
                FileInputStream fis = new FileInputStream(s);
                BufferedInputStream bis = new BufferedInputStream(fis);
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput(bis, null);

                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG
                            && xpp.getName().equals("CU")) {
                        path = xpp.getAttributeValue(null, "name");
                        break;
                    }
                }
                bis.close();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }

            return path;
        }

        @Override
        protected void onPostExecute(Void result) {
            // New units force an index rebuild; replacements only need the existing index checked.
            if (!gotErrors) {
                if (edited) {
                    createIndex();
                } else {
                    checkIndex();
                }
            }
        }
    }

    /**
     * Scans mPath for directories holding ControlUnit.xml, reads the code and name from each
     * file's first CU tag, and writes the resulting map to index.xml, replacing the old index; a
     * clean build goes on to findCU.
     */
    public class IndexCreator
            extends AsyncTask<Void, Void, Void> {

        BufferedInputStream fis;
        private boolean gotErrors;

        @Override
        protected Void doInBackground(Void... params) {

            File index = new File(mPath, INDEX);
            FileFilter ff = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        FilenameFilter fil = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.equals(cu_filename);
                            }
                        };

                        // File names in a directory are unique, so a count of 1 means that
                        // ControlUnit.xml is present.
                        return (pathname.list(fil).length == 1);
                    }
                    return false;
                }
            };

            File[] paths = mPath.listFiles(ff);
            Serializer s = new Persister();

            try {
                IndexFile mCuFile = new IndexFile();
                for (File f : paths) {
                    // cu.getName() is always ControlUnit.xml, so every entry's filename equals
                    // cu_filename.
                    File cu = new File(f, "/" + cu_filename);
                    fis = new BufferedInputStream(new FileInputStream(cu));

                    XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                    xpp.setInput(fis, null);

                    while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                        if (xpp.getEventType() == XmlPullParser.START_TAG
                                && xpp.getName().equals("CU")) {
                            try {
                                // Integer.decode also accepts hex and octal, so "0x12A" and "298"
                                // give the same key; a later directory with the same code replaces
                                // the earlier entry.
                                mCuFile.entries.put(Integer.decode(xpp.getAttributeValue(null, "code")), new IndexFile.IndexEntry(xpp.getAttributeValue(null, "name"), cu.getName()));
                                break;
                            } catch (NumberFormatException | NullPointerException e) {
                                // a code that is not a number, or no code attribute at all
                                if (mListener != null)
                                    mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                                // The scan goes on and the index is still written, but
                                // onPostExecute then skips the lookup.
                                gotErrors = true;
                            }
                        }
                    }
                    fis.close();
                }

                try {
                    s.write(mCuFile, index);
                } catch (Exception e) {
                    if (mListener != null)
                        mHandler.obtainMessage(0, LoaderError.SERIALIZER_ERROR).sendToTarget();
                    gotErrors = true;
                    // Any failure deletes the index, so the next checkIndex finds it missing and
                    // builds it again.
                    if (index.exists())
                        index.delete();
                }
            } catch (FileNotFoundException e) {
                if (mListener != null)
                    mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                gotErrors = true;
                if (index.exists())
                    index.delete();
            } catch (XmlPullParserException e) {
                if (mListener != null)
                    mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                gotErrors = true;
                if (index.exists())
                    index.delete();
            } catch (IOException e) {
                if (mListener != null)
                    mHandler.obtainMessage(0, LoaderError.IO_ERROR).sendToTarget();
                gotErrors = true;
                if (index.exists())
                    index.delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!gotErrors)
                findCU();
        }
    }
}
