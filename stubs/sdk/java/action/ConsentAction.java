// Stand-in for the Sourcepoint CMP SDK's consent action (imported by the app as action.ConsentAction); no real consent service.
package action;

/** A user action on a consent message. The stand-in shows no message, so none is ever created. */
public class ConsentAction {
}
