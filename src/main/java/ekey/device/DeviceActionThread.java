/*
 * Runs one command on one interface in its own thread, so KeyDevice.sendCommand can try several
 * interfaces at once and poll them. The poller reads running and response, both volatile, and
 * takes a result with setResult(null) so it is counted once.
 */
package ekey.device;

import android.util.Log;

import java.util.Date;
import java.util.Map;

public class DeviceActionThread extends Thread {
    private CommunicationInterface face;
    private int sessionId;
    private volatile boolean running;
    private String command;
    private volatile CommandResponse response;
    private long timeoutMS;
    private Map parameters;

    public DeviceActionThread(CommunicationInterface face, String command, Map parameters, int sessionId, long timeoutMS) {
        running = true;
        response = null;
        this.face = face;
        this.parameters = parameters;
        this.sessionId = sessionId;
        this.command = command;
        // absolute deadline in milliseconds
        this.timeoutMS = (new Date()).getTime() + timeoutMS;
    }

    public CommunicationInterface getCommInterface() {
        return face;
    }

    public CommandResponse getResult() {
        return response;
    }

    public boolean isRunning() {
        return running;
    }

    public void setResult(CommandResponse response) {
        this.response = response;
    }

    @Override
    public void run() {
        try {
            if (!face.isConnected()) {
                // Tries prepare at most three times and sends anyway if still not connected,
                // leaving it to the interface to report the failure.
                for (int i = 0; i < 3; i++) {
                    face.prepare();
                    if (face.isConnected())
                        break;
                }
            }

            // Passes the time left to the deadline; e.g. created with 15500 ms, if preparing took
            // 2000 ms the interface gets 13500, and the value can be zero or negative.
            response = face.sendCommand(command, parameters, sessionId, timeoutMS - (new Date()).getTime());
            if (response == null)
                Log.i("EKeyDeviceActionThread", "Envio finalizado com  (SessionId: " + sessionId + ", SID; " + face.getDevice().getSid() + "): SEM RESPOSTA (null), na interface: " + face.getClass().getSimpleName());
            else
                Log.i("EKeyDeviceActionThread", "Envio finalizado com  (SessionId: " + sessionId + ", SID; " + face.getDevice().getSid() + "): " + (response.isSuccess() ? "SUCESSO" : ("FALHA: " + response.getCode() + " / " + response.getMessage())) + ", na interface: " + face.getClass().getSimpleName());
        } catch (Exception e) {
            Log.e("EKeyDeviceActionThread", "falha ao enviar comando. (SessionId: " + sessionId + ", SID; " + face.getDevice().getSid() + ")", e);
        }
        // Cleared only after response is set, so a poller that sees the thread stopped also sees
        // its final result; an exception from sendCommand leaves response null.
        running = false;
    }
}
