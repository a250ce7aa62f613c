/*
 * Declares a yes-or-no connectivity check, plus a singleton Holder exposed as Default that factory
 * functions take as their receiver.
 */
package app.connectivity;

public interface ConnectivityChecker {

    boolean isConnected();

    final class Holder {
        static final Holder INSTANCE = new Holder();
        private Holder() {}
    }

    ConnectivityChecker.Holder Default = ConnectivityChecker.Holder.INSTANCE;
}
