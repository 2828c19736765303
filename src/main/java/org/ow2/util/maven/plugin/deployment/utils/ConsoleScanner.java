package org.ow2.util.maven.plugin.deployment.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Thread is used to listen event on the console through the standard input stream (System.in).
 */
public class ConsoleScanner extends Thread {

    /**
     * Interface used to define an command-line action. The method <code>execute()</code>
     * method must be implemented by a client program.
     */
    public interface Action {
        void execute();
    }

    // ================= Variables =================

    /**
     * Command-line action
     */
    private Action action;

    /**
     * Buffer used to read from the standard input stream
     */
    private BufferedReader buffer;

    /**
     * Exit input message (optional)
     */
    private String message = null;

    /**
     * Set once the exit message has been read.
     */
    private boolean stopped = false;

    /**
     * If true, clear inputs buffer when receiving data. (default true);
     */
    private boolean clearBuffer = true;

    // ================= Methods =================

    /**
     * Create a new console scanner.
     *
     * @param action user action
     * @param buffer buffer used to read from the standard input stream.
     */
    public ConsoleScanner(Action action, BufferedReader buffer) {
        // A daemon thread, so a scanner blocked on readLine never keeps the JVM alive on its own.
        setDaemon(true);
        this.action = action;
        this.buffer = buffer;
    }

    /**
     * Create a new console scanner which read from the standard
     * input stream by default.
     *
     * @param action user action
     */
    public ConsoleScanner(Action action) {
        setDaemon(true);
        this.action = action;
        // Wraps System.in itself, so the caller has no reader to share or close.
        this.buffer = new BufferedReader(new InputStreamReader(System.in));
    }

    /**
     * Set the exit message
     *
     * @param msg message
     */
    public void setExitMessage(String msg) {
        this.message = msg;
    }

    /**
     * Returns the exit message, or null if none is set
     *
     * @return msg message
     */
    public String getExitMessage() {
        return message;
    }

    /**
     * Enable/Disable clearing input buffer when receiving data.
     *
     * @param cb clear or not the input buffer
     */
    public void setClearBuffer(boolean cb) {
        this.clearBuffer = cb;
    }

    /**
     * Returns the clear buffer status
     *
     * @return <code>true</code> if clear buffer enabled else <code>false</code>
     */
    public boolean getClearBuffer() {
        return this.clearBuffer;
    }

    /**
     * Returns the current service state
     *
     * @return <code>true</code> if the service has been stopped by the exit message else <code>false</code>
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Main method
     */
    @Override
    public void run() {
        while (true) {
            try {
                final String read = buffer.readLine();
                // A null line, meaning end of stream, runs no action and ends the loop.
                if (read != null) {
                    // The exit message must match the whole line exactly, case included. With no
                    // exit message set, every line runs the action and only an IOException or the
                    // end of stream ends the loop.
                    if (message != null &&
                            read.compareTo(message) == 0) {
                        // desactive the service
                        stopped = true;
                        break;
                    } else {
                        // execute action
                        action.execute();

                        // Drops characters typed while the action was running, so keystrokes made
                        // meanwhile do not each trigger the action again.
                        if (clearBuffer) {
                            // clear read buffer
                            while (buffer.ready()) buffer.read();
                        }
                    }
                } else {
                    break;
                }
            } catch (IOException ex) {
                // Any read failure ends the thread for good; it is not restarted.
                Logger.getLogger(ConsoleScanner.class.getName()).log(Level.SEVERE,
                        "Error from console scanner. Service desactived.",
                        ex);
                break;
            }
        }
    }
}
