package o5;

/** Stand-in for the Flutter embedding's ActivityAware: a plug-in told of the host activity. */
public interface a_2 {
    void onAttachedToActivity(c_2 binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(c_2 binding);

    void onDetachedFromActivity();
}
