/*
 * Base entity holding one value that is fixed at construction and readable within the package.
 */
package app.result;

import app.events.BaseEntity;

public abstract class WrappedResult extends BaseEntity {
    final Object value;

    protected WrappedResult(Object value) {
        this.value = value;
    }
}
