/* Stand-in for Forge's Event: the base of every event, with cancelling (@Cancelable) and a result (@HasResult). */
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;
    private EventPriority phase;
    private Result result = Result.DEFAULT;

    public Event() {}

    public EventPriority getPhase() { return phase; }

    public Result getResult() { return result; }

    public boolean hasResult() { return marked(HasResult.class); }

    public boolean isCancelable() { return marked(Cancelable.class); }

    public boolean isCanceled() { return canceled; }

    private boolean marked(Class<? extends java.lang.annotation.Annotation> a) {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) if (c.isAnnotationPresent(a)) return true;
        return false;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getCanonicalName());
        canceled = cancel;
    }

    /**
     * Any value is accepted here, while Forge's Event rejects a phase earlier than the one already
     * set.
     */
    public void setPhase(EventPriority value) { phase = value; }

    public void setResult(Result value) { result = value; }

    public enum Result { DENY, DEFAULT, ALLOW }
}
