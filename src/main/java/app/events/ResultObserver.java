/*
 * Callbacks for a ResultModel, an error, or completion.
 */
package app.events;

import reactive.ResultModel;

public interface ResultObserver {
    void onSubscribe(ResultModel resultModel);
    void onError(Throwable t);
    void onComplete();
}
