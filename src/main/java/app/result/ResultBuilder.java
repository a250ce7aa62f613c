/*
 * Subclasses fill a fresh ResultHolder in configure, and buildResult returns that holder's result,
 * so each call configures a new one.
 */
package app.result;

import be.ResultModel;
import ee.ConfigBuilder;
import re.ResultHolder;
import app.events.BaseEntity;

public abstract class ResultBuilder extends BaseEntity {
    public abstract void configure(ConfigBuilder config);

    public final ResultModel buildResult() {
        ResultHolder builder = new ResultHolder();
        this.configure(builder);
        return builder.result;
    }
}
