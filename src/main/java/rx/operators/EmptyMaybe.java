package rx.operators;

import v5.o_2;
import v5.q_2;

/**
 * A source that completes its observer immediately without emitting anything.
 */
public final class EmptyMaybe extends o_2 implements E5.h_2 {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final o_2 EMPTY = new EmptyMaybe();

    private EmptyMaybe() {

    }

    @Override
    public Object call() {
        return null; // null scalar means empty
    }

    @Override
    protected void s(q_2 observer) {
        C5.c_2.p(observer);
    }
}
