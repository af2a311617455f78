/*
 * Wraps each downstream subscriber in a FilterSubscriber subscribed to upstream, which forwards
 * only values the predicate accepts, either as they are pushed to d or as they are pulled through
 * poll.
 */
package rx.operators;

import v5.p_2;
import v5.q_2;

/**
 * Passes on only the upstream elements that satisfy a predicate.
 */
public final class FilterFlowable extends SourceOperator {

    final B5.g_2 predicate;

    public FilterFlowable(p_2 upstream, B5.g_2 predicate) {
        super(upstream);
        this.predicate = predicate;
    }

    @Override
    public void s(q_2 s) {
        upstream.b(new FilterSubscriber(s, predicate));
    }

    static final class FilterSubscriber extends F5.a_2 {

        final B5.g_2 predicate;

        FilterSubscriber(q_2 actual, B5.g_2 predicate) {
            super(actual);
            this.predicate = predicate;
        }

        @Override
        public void d(Object value) {
            // When t is 0 each value is tested here; a throwing predicate goes to f and the value
            // is dropped.
            if (t == 0) {
                boolean matches;

                try {
                    matches = predicate.test(value);
                } catch (Throwable e) {
                    f(e);
                    return;
                }

                if (matches) {
                    p.d(value);
                }
            } else {
                // Otherwise null is passed on, and values are filtered in poll instead.
                p.d(null);
            }
        }

        @Override
        public Object poll() throws Throwable {
            // Skips rejected values until one passes or r yields null; with a predicate keeping
            // even numbers and r holding 1 then 2, poll skips 1 and returns 2.
            for (;;) {
                Object v = r.poll();

                if (v == null || predicate.test(v)) {
                    return v;
                }
            }
        }

        @Override
        public int m(int mode) {
            return i(mode);
        }
    }
}
