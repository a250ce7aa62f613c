/*
 * Raw Reactive Streams Subscriber that redeclares onSubscribe taking a Subscription.
 */
package app.events;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public interface SubscriberObserver extends Subscriber {

    @Override
    void onSubscribe(Subscription se);
}
