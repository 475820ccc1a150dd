/*
 * Simple XML model of index.xml: a ControlUnits root holding inline ControlUnit elements, each
 * with a code attribute as the map key and name and filename attributes, so codes map to unit
 * directories and files.
 */
package it.zenralor.app.files;

import android.annotation.SuppressLint;

import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Represents the Index file of the ControlUnits
 */
@Root(name = "ControlUnits")
@SuppressLint("UseSparseArrays")
public class IndexFile {

    @ElementMap(key = "code", attribute = true, entry = "ControlUnit",
            inline = true)
    public HashMap<Integer, IndexEntry> entries;

    public IndexFile() {
        entries = new HashMap<>();
    }

    @Root
    public static class IndexEntry {

        @Attribute
        public String name;
        @Attribute
        public String filename;

        /**
         * Gives the serializer an instance to fill when reading.
         */
        @SuppressWarnings("unused")
        private IndexEntry() {
        }

        public IndexEntry(String name, String filename) {
            this.name = name;
            this.filename = filename;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
