// Stand-in for the R8-named Sentry SDK object reader io.sentry.l3.
package io.sentry;

import java.util.List;

public interface l3 {
    String T();

    Object Q();

    List w(ILogger logger, Object deserializer);

    Object F(ILogger logger, Object deserializer);
}
