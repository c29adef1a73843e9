// Stand-in for the R8-named Sentry SDK client report recorder io.sentry.clientreport.f_2.
package io.sentry.clientreport;

import io.sentry.a5;
import io.sentry.g5;
import io.sentry.n_2;

public interface f_2 {
    void a(d_2 reason, a5 envelope);

    void b(d_2 reason, n_2 category);

    void e(d_2 reason, n_2 category, long count);

    a5 f(a5 envelope);

    void g(d_2 reason, g5 item);
}
