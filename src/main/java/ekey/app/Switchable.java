package ekey.app;

/**
 * Implemented by components that take an integer state and report isEnabled2.
 */
public interface Switchable
{
    public void setState(int newState);
    public boolean isEnabled2();
}
