// Stand-in for the Sourcepoint CMP SDK's consents (imported by the app as model.SPConsents); no real consent service.
package model;

/** The consents the user has given. The stand-in reports an empty set. */
public class SPConsents {

    @Override
    public String toString() {
        return "SPConsents{}";
    }
}
