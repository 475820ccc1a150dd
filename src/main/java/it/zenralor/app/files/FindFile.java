/*
 * Background task that scans one directory's .xml files and collects those whose first ControlUnit
 * start tag with a numeric code attribute matches the code given to the constructor. The list, or
 * null when the argument is null or not a directory, is handed to the listener from onPostExecute.
 */
package it.zenralor.app.files;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FindFile
        extends AsyncTask<File, Void, ArrayList<File>> {

    private FindFileListener ffl;

    /**
     * Compared with Integer.parseInt, so only plain decimal code attributes can match; "0x1F"
     * throws and is skipped.
     */
    private int mCode;

    public interface FindFileListener {
        void fileListReady(ArrayList<File> files);

        void onError();
    }

    public FindFile(FindFileListener ffl, int mCode) {
        this.ffl = ffl;
        this.mCode = mCode;
    }

    @Override
    protected ArrayList<File> doInBackground(File... arg0) {
        ArrayList<File> matching = new ArrayList<>();

        File finder = arg0[0];

        if (finder == null) {
            // A bad argument yields null rather than an empty list, so fileListReady must accept
            // null.
            matching = null;
        } else if (!finder.isDirectory()) {
            matching = null;
        } else {

            File[] list = finder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".xml");
                }
            });

            if (list.length != 0)
                for (File f : list) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // a file that cannot be opened is left out
                        continue;
                    }
                    try {
                        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                        xpp.setInput(fis, null);
                        // The label lets the switch end the scan of this file from inside the
                        // loop.
                        parse:
                        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                            String s;
                            switch (xpp.getEventType()) {
                                case XmlPullParser.START_TAG:
                                    s = xpp.getName();
                                    if (s.equals("ControlUnit")) {
                                        try {
                                            // A missing code attribute also throws
                                            // NumberFormatException, so such a tag is skipped and
                                            // the scan looks for a later ControlUnit tag.
                                            if (Integer.parseInt(xpp.getAttributeValue(null, "code")) == mCode)
                                                matching.add(f);
                                            // The first ControlUnit tag with a numeric code
                                            // decides the file, whether or not it matches.
                                            break parse;
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                    xpp.next();
                                    break;
                                default:
                                    xpp.next();
                                    break;
                            }
                        }
                    } catch (XmlPullParserException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (fis != null)
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
        }
        return matching;
    }

    @Override
    protected void onPostExecute(ArrayList<File> result) {
        if (ffl != null)
            ffl.fileListReady(result);

        super.onPostExecute(result);
    }
}
