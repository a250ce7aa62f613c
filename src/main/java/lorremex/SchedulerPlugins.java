/*
 * Produces schedulers through two optional hooks kept in static volatile fields. initScheduler
 * either calls the given Callable itself or hands it to the init hook, and rejects a null result
 * either way. decorateScheduler runs a scheduler through the decorate hook, or returns it as is
 * when no hook is set.
 */
package lorremex;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;

public abstract class SchedulerPlugins {

  // Optional hooks; when unset the default scheduler is used unchanged.
  private static volatile Function initHandler;
  private static volatile Function decorateHandler;

  /**
   * Any Throwable from the handler, checked or not, is rethrown as whatever
   * Exceptions.propagate returns.
   */
  static Object applyFunction(Function f, Object t) {
    try {
      return f.apply(t);
    } catch (Throwable e) {
      throw Exceptions.propagate(e);
    }
  }

  static Scheduler applyInitFunction(Function handler,
                                     Callable value) {
    // The hook receives the Callable itself rather than a scheduler, so whether and when it is
    // called is up to the hook; a non-Scheduler return fails this cast.
    Scheduler scheduler = (Scheduler)applyFunction(handler, value);
    if (scheduler == null) {
      throw new NullPointerException("Scheduler Callable returned null");
    }
    return scheduler;
  }

  static Scheduler callInitScheduler(Callable def) {
    try {
      Scheduler scheduleCallable = (Scheduler) def.call();
      if (scheduleCallable == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }

      return scheduleCallable;
    } catch (Throwable ex) {
      throw Exceptions.propagate(ex);
    }
  }

  public static Scheduler initScheduler(Callable defaultScheduler) {
    if (defaultScheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    // Read once into a local so a concurrent change to the field cannot fall between the null
    // check and the call.
    Function f = initHandler;
    if (f == null) {
      return callInitScheduler(defaultScheduler);
    }
    return applyInitFunction(f, defaultScheduler);
  }

  public static Scheduler decorateScheduler(Scheduler scheduler) {
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    Function f = decorateHandler;
    if (f == null) {
      return scheduler;
    }
    return (Scheduler)applyFunction(f, scheduler);
  }
}
