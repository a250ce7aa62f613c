/*
 * Generic callback receiving each ResultType value through onNext.
 */
package app.events;

public interface ValueListener<ResultType> {
     void onNext(ResultType result);
}
