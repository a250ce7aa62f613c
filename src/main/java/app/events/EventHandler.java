/*
 * Callback that receives one Event.
 */
package app.events;

public  interface EventHandler {
    void onEvent( Event ev);
}
