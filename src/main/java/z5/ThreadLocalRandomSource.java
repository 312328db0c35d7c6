package z5;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import rand.RandomSource;

/** The provider taken on SDK 34 and newer (or an unknown level): the platform's ThreadLocalRandom. */
public final class ThreadLocalRandomSource extends RandomSource {
    @Override
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
