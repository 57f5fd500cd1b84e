/*
 * The writing and setting methods ignore their arguments and return at once, while each abort or
 * reject method fails immediately.
 */
package app.stubs;

public class Placeholder {

    public void writeBytes(byte[] data) {
    }

    public void setLabel(int id, String name) {
    }

    public void writeShorts(short[] values, int flags) {
    }

    public void setLimit(int value) {
    }

    public void abortOperation() {
        // Throwing null raises a NullPointerException, so callers receive that exception and never
        // the given message or key.
        throw null;
    }

    public void abortAll() {
        throw null;
    }

    public void rejectValue(String message) {
        throw null;
    }

    public void rejectKey(String key) {
        throw null;
    }
}
