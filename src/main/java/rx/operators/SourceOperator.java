package rx.operators;

import v5.o_2;
import v5.p_2;

/**
 * Base class for operators that consume an upstream source.
 */
abstract class SourceOperator extends o_2 {

    /**
     * Subclasses subscribe to this source with their own observer.
     */
    protected final p_2 upstream;

    SourceOperator(p_2 upstream) {
        this.upstream = upstream;
    }

}
