/*
 * Stand-in for the outside helper emux.c152, which no registry serves: only the member that
 * GameCanvas calls, written from its caller.
 */
package emux;

public final class c152 {

    /** Deletes the character at index from the buffer and returns the buffer. */
    public static StringBuffer deleteCharAt(StringBuffer buffer, int index) {
        return buffer.deleteCharAt(index);
    }
}
