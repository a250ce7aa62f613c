// Stand-in for the Sourcepoint CMP SDK's native-message controller (imported by the app as consent.MessageController); no real consent service.
package consent;

/** Handed over with a native message. The stand-in never delivers one, so callers use no member. */
public interface MessageController {
}
