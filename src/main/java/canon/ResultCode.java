package canon;

/**
 * Shared by the result types, each of which returns its stored code unchanged.
 */
public interface ResultCode {
    int getCode();
}
