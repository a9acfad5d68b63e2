/*
 * Counts from one publish; listenerCount adds them, so 3 delivered and 1 failed gives 4.
 */
package fr.renrenix.api.event;

public record EventDispatchResult(int delivered, int failed) {
    public EventDispatchResult {
        if (delivered < 0 || failed < 0) {
            throw new IllegalArgumentException("Event dispatch counts must be non-negative");
        }
    }

    public int listenerCount() {
        return delivered + failed;
    }
}
