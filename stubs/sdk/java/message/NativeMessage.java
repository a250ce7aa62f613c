// Stand-in for the Sourcepoint CMP SDK's native message (imported by the app as message.NativeMessage); no real consent service.
package message;

/** A consent message for the app to render itself. The stand-in never delivers one. */
public class NativeMessage {
}
