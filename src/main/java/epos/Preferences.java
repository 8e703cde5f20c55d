/*
 * Keeps process-wide preferences in a static map of serializable values and stores them as XML in
 * a file inside the directory given to init. init must run before load or save, because both read
 * the storage file it sets. load replaces the whole map with the file's contents. get falls back
 * to a default when a key is absent, and put and remove change only memory until save writes the
 * map back.
 */
package epos;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static preference storage.
 * <p>
 * It can write/read Objects into/from a XML file
 */
public class Preferences {

    private static final String FILE_NAME = "epos_preferences.xml";

    private static Map<String, Serializable> preferences = new HashMap<String, Serializable>();

    private static File storage;

    public static void init(File parentDir) throws IOException {
	storage = new File(parentDir, FILE_NAME);
	load();
    }

    public static void load() throws IOException {
	try {
	    InputStream in = new BufferedInputStream(new FileInputStream(
		    storage));
	    XStream stream = new XStream(new XppDriver());
	    preferences = (Map<String, Serializable>) stream.fromXML(in);
	    in.close();
	} catch (Exception e) {
	    // suppress exception if the file not found
	    if (!(e instanceof FileNotFoundException)) {
		Logger.getLogger(Preferences.class).error(
			"Error while loading preferences : " + e.getMessage()
				+ ". Restart with empty preferences.");
	    }
	}
    }

    public static void save() throws IOException {
	OutputStream out = new BufferedOutputStream(new FileOutputStream(
		storage));
	XStream stream = new XStream(new XppDriver());
	stream.toXML(preferences, out);
	out.close();
    }

    public static <I extends Serializable> I get(String key,
	     I defaultValue) {
	// The file may decode to null, so get, put and remove check for it.
	if (preferences != null && preferences.containsKey(key))
	    return (I) preferences.get(key);
	return defaultValue;
    }

    public static void put(String key, Serializable value) {
	if (preferences == null)
	    return;
	preferences.put(key,value);
    }

    public static void remove(String key) {
	if (preferences == null)
	    return;
	preferences.remove(key);
    }

}
