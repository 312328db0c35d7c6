package y5;

import java.util.Random;

import rand.RandomSource;

/** The provider taken below SDK 34: one java.util.Random per thread. */
public final class PerThreadRandomSource extends RandomSource {
    private final ThreadLocal<Random> implStorage = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    };

    @Override
    public Random getRandom() {
        return implStorage.get();
    }
}
