/*
 * Subscribes a FilterMaybeObserver to the source for each single-result observer: the first
 * element the predicate accepts disposes the upstream and succeeds with true, and completion
 * without a match succeeds with false. done closes every terminal path, so the downstream gets at
 * most one result or error. a() builds the same check as a FilterOperator and passes it to
 * Q5.a_2.n.
 */
package rx.operators;

import v5.o_2;
import v5.p_2;
import v5.q_2;
import v5.s_2;
import v5.t_2;

/**
 * Single-result form of {@link FilterOperator}: succeeds with true as soon as an upstream element
 * satisfies the predicate, or with false if none does.
 */
public final class FilterMaybe extends s_2 implements E5.d_2 {

    final p_2 source;

    final B5.g_2 predicate;

    public FilterMaybe(p_2 source, B5.g_2 predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public o_2 a() {
        return Q5.a_2.n(new FilterOperator(source, predicate));
    }

    @Override
    protected void k(t_2 s) {
        source.b(new FilterMaybeObserver(s, predicate));
    }

    static final class FilterMaybeObserver implements q_2, y5.b_2 {

        final t_2 downstream;

        final B5.g_2 predicate;

        y5.b_2 upstreamDisposable;

        boolean done;

        FilterMaybeObserver(t_2 downstream, B5.g_2 predicate) {
            this.downstream = downstream;
            this.predicate = predicate;
        }

        @Override
        public void c(y5.b_2 d) {
            // The handle is kept, and this observer passed downstream, only when C5.b_2.s accepts
            // it; disposing this observer disposes that handle.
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
                matches = predicate.test(t);
            } catch (Throwable ex) {
                // A throwing predicate is given to z5.b_2.b, disposes the upstream and is reported
                // as the single error.
                z5.b_2.b(ex);
                upstreamDisposable.g();
                onError(ex);
                return;
            }
            if (matches) {
                // done is set before disposing so a later completion cannot also send false.
                done = true;
                upstreamDisposable.g();
                downstream.b(true);
            }
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                Q5.a_2.q(t);
                return;
            }
            done = true;
            downstream.onError(t);
        }

        @Override
        public void a() {
            if (!done) {
                done = true;
                downstream.b(false);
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
