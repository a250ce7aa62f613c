package login;

/**
 * Implemented by the activities that host a {@link LoginDialog}. The dialog calls it when the
 * user picks Google sign-in; the activity then runs its own Google sign-in (request 9001).
 */
public interface GoogleLoginListener {

    void onGoogleLoginRequested();
}
