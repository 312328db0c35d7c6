/*
 * Holds a regex for 1 to 128 ASCII letters, digits, underscores or hyphens.
 */
package app.transfer2;

public abstract class FileNamePatterns {
    public static final kotlin.text.Regex namePattern = new kotlin.text.Regex("[A-Za-z0-9_-]{1,128}");
}
