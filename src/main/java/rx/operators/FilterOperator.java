/*
 * Subscribes a FilterObserver to the upstream for each downstream: the first accepted element
 * disposes the upstream, emits true and completes, while upstream completion with no match emits
 * false and then completes. done keeps the downstream to one value and one terminal signal, and
 * errors arriving after that go to Q5.a_2.q.
 */
package rx.operators;

import v5.p_2;
import v5.q_2;

/**
 * Emits true as soon as an upstream element satisfies the predicate, or false if none does.
 */
public final class FilterOperator extends SourceOperator {

    final B5.g_2 predicate;

    public FilterOperator(p_2 upstream, B5.g_2 predicate) {
        super(upstream);
        this.predicate = predicate;
    }

    @Override
    protected void s(q_2 s) {
        upstream.b(new FilterObserver(s, predicate));
    }

    static final class FilterObserver implements q_2, y5.b_2 {
        final q_2 downstream;

        final B5.g_2 predicate;

        y5.b_2 upstreamDisposable;

        boolean done;

        FilterObserver(q_2 downstream, B5.g_2 predicate) {
            this.downstream = downstream;
            this.predicate = predicate;
        }

        @Override
        public void c(y5.b_2 d) {
            if (C5.b_2.s(this.upstreamDisposable, d)) {
                this.upstreamDisposable = d;
                downstream.c(this);
            }
        }

        @Override
        public void d(Object t) {
            if (done) {
                return;
            }

            boolean matches;
            try {
                // A predicate exception disposes the upstream and becomes the downstream error, so
                // no boolean is emitted.
                matches = predicate.test(t);
            } catch (Throwable ex) {
                z5.b_2.b(ex);
                upstreamDisposable.g();
                onError(ex);
                return;
            }
            if (matches) {
                // done is set first so a later completion from the disposed upstream cannot emit
                // false as well.
                done = true;
                upstreamDisposable.g();
                downstream.d(true);
                downstream.a();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (done) {
                Q5.a_2.q(throwable);
                return;
            }
            done = true;
            downstream.onError(throwable);
        }

        @Override
        public void a() {
            // For an empty upstream this is the only path taken, emitting false and then
            // completing.
            if (!done) {
                done = true;
                downstream.d(false);
                downstream.a();
            }
        }

        @Override
        public void g() {
            upstreamDisposable.g();
        }

        @Override
        public boolean h() {
            return upstreamDisposable.h();
        }
    }
}
