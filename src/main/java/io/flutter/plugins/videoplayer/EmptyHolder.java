/*
 * Declares a final class with no members and no behaviour.
 */
package io.flutter.plugins.videoplayer;

public final class EmptyHolder {

}
