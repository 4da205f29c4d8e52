/*
 * Saves and loads a single Java-serialized object in the app's private file storage, under a
 * caller-chosen file name. The writer flushes the stream and syncs the file descriptor so that the
 * bytes reach storage before it returns. The reader returns null when the file is missing or
 * cannot be deserialized. Neither method throws: errors are printed and then swallowed.
 */
package hr.briterel.tennis;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistance {

    public static void witeObjectToFile(Context context, Object object, String filename) {

        ObjectOutputStream objectOut = null;
        try {

            // MODE_PRIVATE replaces any earlier contents of a file with this name instead of
            // appending to it.
            FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            // flush moves the buffered object bytes into the file stream. sync then asks the OS to
            // commit them to the device.
            objectOut.flush();
            fileOut.getFD().sync();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream beneath it.
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public static Object readObjectFromFile(Context context, String filename) {

        // This stays null on every failure path, which is how callers see "no data".
        Object object = null;
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        try {

            fileIn = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileIn);
            object = objectIn.readObject();

        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                // If the object stream could not be built, for example because the header read
                // failed, only the raw file stream is open and that is the one closed.
                if (objectIn != null) {
                    objectIn.close();
                } else if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {

            }
        }

        return object;
    }
}
