/*
 * Abstract class that declares no members, inheriting everything from its superclass.
 */
package seq;

public abstract class AbstractSequenceBase extends x5.b_2 {
}
