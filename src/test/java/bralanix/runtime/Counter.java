package bralanix.runtime;

/** A checkpoint for the tests that only counts what it is charged. */
final class Counter implements WorkCheckpoint {
    long spent;

    @Override
    public void spend(long work) {
        spent += work;
    }
}
