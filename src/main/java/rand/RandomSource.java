package rand;

import java.util.Random;

/** Abstract SPI that vends the [Random] instance backing a provider. */
public abstract class RandomSource extends RandomBase {
    public abstract Random getRandom();

    /**
     * Uses the int constructor of RandomBase, whose body is empty.
     */
    public RandomSource() {
        super(0);
    }
}
