package com.elviren.smpp.debug;

/**
 * a debug event with a descriptive text attached
 * @see Debug
 */
public interface Event {

    /**
     * write a message (event type)
     *
     * @param msg message
     */
    public void write(String msg);

    /**
     * write a message (event exception)
     *
     * @param e thrown exception
     * @param msg message
     */
    public void write(Exception e, String msg);

    /**
     * activate debug event
     */
    public void activate();

    /**
     * deactivate debug event
     */
    public void deactivate();


}
