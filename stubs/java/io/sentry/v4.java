// Stand-in for the R8-named Sentry SDK base event io.sentry.v4.
package io.sentry;

import java.util.List;
import java.util.Map;

public abstract class v4 {
    public io.sentry.protocol.v_2 a;
    public io.sentry.protocol.d_2 b = new io.sentry.protocol.d_2();
    public io.sentry.protocol.t_2 c;
    public io.sentry.protocol.q_2 d;
    public Map e;
    public String f;
    public String g;
    public String h;
    public io.sentry.protocol.i0_2 i;
    public String k;
    public String l;
    public List m;
    public io.sentry.protocol.e_2 n;
    public Map o;
}
