/*
 * Simple XML model of a saved ControlUnit element: its code attribute plus a settings element
 * whose setting entries map a byte code attribute to an integer.
 */
package it.zenralor.app.files;

import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "ControlUnit")
public class SaveHolder {

    @Attribute
    public int code;

    @ElementMap(key = "code", attribute = true, name = "settings", inline = false,
            entry = "setting")
    public HashMap<Byte, Integer> settings;

    public SaveHolder() {
        settings = new HashMap<>();
    }

}
