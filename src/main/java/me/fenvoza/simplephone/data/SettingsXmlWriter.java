/*
 * Exports every SharedPreferences entry to an XML file. writeSettings turns each entry into three
 * strings: its key, its value's toString() text and its value's Java class name. buildXml
 * serializes that list into a settings document with one indented setting element per entry, and
 * writeToFile writes the string, creating parent directories first. Failures while building or
 * writing surface as RuntimeException.
 */
package me.fenvoza.simplephone.data;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class SettingsXmlWriter {

    private static String TAG = "WriteXMl";
    private static String ID_TAG = "id";
    private static String VALUE_TAG = "value";
    private static String SETTING_TAG = "setting";
    private static String DATA_TYPE_TAG = "data_type";

    public static void writeSettings(SharedPreferences settings, File file) {
        List<SettingEntry> settingsList = new LinkedList<>();
        // getAll returns every key, so the file reflects the whole preference store. Entries
        // appear in the map's iteration order, which is not fixed.
        Map<String, ?> prefs = settings.getAll();
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            Log.d(TAG, "SharedPref:" + entry.getKey() + ": " + entry.getValue().toString() + ":" + entry
                    .getValue().getClass().getName());
            // The type is stored as a class name. For example, a boolean true gives value "true"
            // and data_type "java.lang.Boolean", and a string set gives its toString() form such
            // as "[a, b]".
            settingsList.add(new SettingEntry(entry.getKey(),
                                              entry.getValue().toString(),
                                              entry.getValue().getClass().getName()));

        }
        writeToFile(buildXml(settingsList), file);
    }

    /**
     * Holds the three strings written for one preference.
     */
    protected static class SettingEntry {

        private String key;
        private String value;
        private String dataType;

        public SettingEntry() {}

        public SettingEntry(String key, String value, String dataType) {
            this.key = key;
            this.value = value;
            this.dataType = dataType;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getDataType() {
            return dataType;
        }
    }

    protected static String buildXml(List<SettingEntry> list) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Declares UTF-8 encoding and standalone="yes". The serializer escapes markup in text,
            // so keys and values containing < or & still produce valid XML.
            serializer.startDocument("UTF-8", true);
            serializer.text("\n");

            serializer.startTag("", "settings");

            for (SettingEntry entry : list) {
                // The newline and tab text nodes only indent the output. They place setting one
                // tab deep, and its id, value and data_type children two tabs deep.
                serializer.text("\n");
                serializer.text("\t");
                serializer.startTag("", SETTING_TAG);

                serializer.text("\n");
                serializer.text("\t\t");
                serializer.startTag("", ID_TAG);
                serializer.text(entry.getKey());
                serializer.endTag("", ID_TAG);

                serializer.text("\n");
                serializer.text("\t\t");
                serializer.startTag("", VALUE_TAG);
                serializer.text(entry.getValue());
                serializer.endTag("", VALUE_TAG);

                serializer.text("\n");
                serializer.text("\t\t");
                serializer.startTag("", DATA_TYPE_TAG);
                serializer.text(entry.getDataType());
                serializer.endTag("", DATA_TYPE_TAG);

                serializer.text("\n");
                serializer.text("\t");
                serializer.endTag("", SETTING_TAG);
                serializer.text("\n");
            }

            serializer.endTag("", "settings");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Serializer errors such as IOException are rethrown unchecked, so callers need no
            // checked-exception handling.
            throw new RuntimeException(e);
        }
    }

    public static void writeToFile(String data, File file) {
        // A null file is logged and then fails with a bare RuntimeException.
        if (file == null) {
            Log.e(TAG, "file is NULL");
            throw new RuntimeException();
        } else {
            try {
                // Creates any missing parent directories. The boolean result is ignored, so a
                // failure here shows up as FileNotFoundException when the stream is opened.
                file.getParentFile().mkdirs();

                FileOutputStream f = new FileOutputStream(file);
                // OutputStreamWriter uses the platform default charset, which is UTF-8 on Android
                // and matches the encoding declared in the XML.
                OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
                myOutWriter.write(data);

                // Closing the writer flushes its buffer into f and closes f as well.
                myOutWriter.close();

                f.close();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
