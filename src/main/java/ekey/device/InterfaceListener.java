/*
 * Callback fired when a CommunicationInterface changes its connection status.
 */
package ekey.device;

public interface InterfaceListener {

    void onInterfaceChanged(CommunicationInterface interfacePrc);
}
