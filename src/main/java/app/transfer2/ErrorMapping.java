/*
 * Builds a fixed ten-slot lookup table once, at class load, and publishes it as switchMap.
 */
package app.transfer2;

public abstract class ErrorMapping {
    // Maps enum ordinals to the case numbers used by switch statements.
    public static final int[] switchMap;

    static {
        // Slots never assigned, here 1, 3, 4 and 9, stay 0; so switchMap[2] is 1 while
        // switchMap[1] is 0.
        int[] mapping = new int[10];
        try {
            mapping[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[5] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[7] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[8] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[6] = 6;
        } catch (NoSuchFieldError e) {}
        switchMap = mapping;
    }
}
