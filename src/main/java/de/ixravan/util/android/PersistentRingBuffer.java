/*
 * Keeps a bounded FIFO list of serializable objects in memory and mirrors it to a single file in
 * storeDir. Each push or successful pop rewrites the whole file, and the constructor loads the
 * file back, so contents survive restarts. An optional comparator lets a push replace a tail
 * element it equals, and lets pop remove the head only when it matches an expected value. Access
 * goes through the buffer list's monitor and, for the public mutators, the instance monitor too.
 */
package de.ixravan.util.android;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class PersistentRingBuffer {

    private static final String TAG = "PersistentRingBuffer";

    private static final boolean DEBUG = false;

    /**
     * Maximum number of elements; buffer.size() is the current count.
     */
    private int size;
    private List<Object> buffer;
    /**
     * Without a comparator, equal pushes are never merged, and pop with a non-null expected value
     * always returns null.
     */
    private Comparator comparator;

    private File bufferFile;


    public PersistentRingBuffer(int size, File storeDir) throws IOException {
        this(size, storeDir, null);
    }

    public PersistentRingBuffer(int size, File storeDir, Comparator comparator) throws IOException {
        this.size = size;
        this.buffer = new LinkedList<Object>();
        this.comparator = comparator;

        storeDir.mkdirs();
        // The file name is fixed, so two buffers sharing a directory share one file.
        bufferFile = new File(storeDir.getAbsolutePath() + File.separator + ".buffer.ser");
        if (!bufferFile.exists()) {
            bufferFile.createNewFile();
            // An empty buffer writes only the stream header, so the first read ends at once with
            // EOF.
            writeBuffer();
        }
        // Loading does not apply the capacity; extra entries stay until the next push trims the
        // list.
        readBuffer();
    }

    /**
     * Returns the live list, not a copy; callers should synchronize on it.
     */
    public List<Object> buffer() {
        return buffer;
    }

    public int size() {
        synchronized (buffer) {
            return buffer.size();
        }
    }

    /**
     * Add an object to the buffer.
     * @return false if the buffer could not be written to the storage
     */
    public synchronized boolean push(Object o) {
        if (o == null) {
            throw new NullPointerException("parameter may not be null");
        }
        synchronized (buffer) {
            // With a comparator, [A, B] plus B2 equal to B becomes [A, B2] rather than [A, B, B2].
            if (isLast(o)) {
                dropLast();
            }

            // append it to tail head
            appendTail(o);

            // With size 3, pushing D onto [A, B, C] leaves [B, C, D].
            while (buffer.size() > this.size) {
                dropFirst();
            }

            // write whole buffer to persistent storage
            return writeBuffer();
        }
    }

    public synchronized Object pop() {
        return pop(null);
    }

    public synchronized Object pop(Object expected) {
        synchronized (buffer) {
            if (buffer.size() > 0 ){
                // A null result means the head did not match expected; nothing was removed, so the
                // file is left as is.
                Object first = dropFirst(expected);

                if (first != null) {
                    writeBuffer();
                }
                return first;
            } else {
                // An empty buffer throws, so a null return can only mean a mismatch.
                throw new NoSuchElementException();
            }
        }
    }

    public synchronized Object peek() {
        synchronized (buffer) {
            if (buffer.size() > 0) {
                return buffer.get(0);
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    /**
     * Check if the current element equals the latest element
     * in the buffer.
     */
    private boolean isLast(Object current) {
        if (comparator == null) {
            return false;
        }
        synchronized (buffer) {
            if (buffer.size() > 0 ){
                Object last = buffer.get(buffer.size() - 1);
                return comparator.compare(last, current) == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * Remove the latest element from the buffer.
     */
    private Object dropLast() {
        synchronized (buffer) {
            return buffer.remove(buffer.size() - 1);
        }
    }

    /**
     * Drop the first element from the buffer.
     */
    private Object dropFirst() {
        return dropFirst(null);
    }

    private Object dropFirst(Object expected) {
        // an expected element can only be matched with a comparator
        if (comparator == null && expected != null) {
            return null;
        }
        synchronized (buffer) {
            if (buffer.size() > 0) {
                // Only the head is compared; a matching element further back is never removed.
                if (expected == null || comparator.compare(buffer.get(0), expected) == 0) {
                    return buffer.remove(0);
                }
            }
            return null;
        }
    }


    /**
     * Add an object at the tail of the buffer.
     */
    private void appendTail(Object o) {
        synchronized (buffer) {
            buffer.add(o);
        }
    }

    /**
     * Write the whole object buffer to the storage
     * @return false if writing failed
     */
    protected boolean writeBuffer() {

        try {
            synchronized (buffer) {

                // The FileOutputStream truncates the file first; an object that is not
                // Serializable throws an IOException and makes this return false.
                try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(bufferFile)))) {

                    for (Object bufferedObject : buffer) {
                        // write object to the output stream
                        oos.writeObject(bufferedObject);
                    }

                    oos.flush();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "writeBuffer - Exception while writing objects.", e);
            return false;
        }
        return true;
    }

    /**
     * Read the whole object buffer from the storage directly put
     * them into the buffer list.
     *
     */
    protected void readBuffer() {

        if (!bufferFile.exists()) {
            return;
        }

        synchronized (buffer) {
            // Cleared first, so a read that fails halfway leaves only the objects read before the
            // error.
            buffer.clear();

            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(bufferFile)));

                // The writer never writes a null marker, so reading normally ends with the
                // EOFException below, which is logged as a warning.
                while (true) {
                    Object object = ois.readObject();
                    if (object == null) {
                        break;
                    } else {
                        buffer.add(object);
                    }
                }

            } catch (EOFException eofe) {
                Log.w(TAG, "readBuffer - end of object file " + bufferFile + " reached.");
            } catch (Exception e) {
                Log.e(TAG, "readBuffer - Exception while reading objects.", e);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }


}
