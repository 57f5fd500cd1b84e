// Stands in for the recorder library's status listener (IdealRecorder's StatusListener), under the
// obfuscated name its caller uses. Every call arrives on the main thread.
package app.stubs;

public interface b {
    /** Recording started. */
    void f();

    /** Recording stopped (after b or a). */
    void g();

    /** One buffer of 16-bit samples; only the first length are valid. */
    void c(short[] data, int length);

    /** The WAV file was saved at path. */
    void b(String path);

    /** Recording or saving failed. */
    void a(String error);
}
