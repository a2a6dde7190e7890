package ekey.app;

/**
 * Implemented by components that take an integer state and request a scan (requestScan).
 */
public interface Switchable
{
    public void setState(int newState);
    public boolean requestScan();
}
