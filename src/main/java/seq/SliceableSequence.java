/*
 * Sequence that also supports take and drop, each returning another Sequence.
 */
package seq;

public interface SliceableSequence extends Sequence {
    Sequence take(int n);

    Sequence drop(int n);
}
