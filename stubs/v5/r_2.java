/*
 * Holds only a shared instance, with no encode or decode methods, unlike Flutter's
 * StandardMessageCodec.
 */
package v5;

/** Stand-in for Flutter's StandardMessageCodec; values cross the stand-in messenger decoded. */
public class r_2 {
    public static final r_2 a = new r_2();
}
