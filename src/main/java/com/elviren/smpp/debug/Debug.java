package com.elviren.smpp.debug;

/**
 * Debug interface
 */
public interface Debug {

    /**
     * enter the given method
     *
     * @param params number of parameter
     * @param obj calling object (null for static methods)
     * @param name name of method called
     */
    public void enter(int params,Object obj, String name);

    /**
     * enter the given method
     *
     * @param obj calling object (null for static methods)
     * @param name name of method called
     */
    public void enter(Object obj, String name);

    /**
     * write a debug line
     *
     * @param level debug level
     * @param msg line
     */
    public void write(int level, String msg);
    /**
     * write a debug line
     *
     * @param msg line
     */
    public void write(String msg);

    /**
     * exit the given method
     *
     * @param value returning value
     * @param obj calling object (null for static methods)
     */
    public void exit(int value, Object obj);

    /**
     * exit the given method
     *
     * @param obj calling object (null for static methods)
     */
    public void exit(Object obj);

    /**
     * activate debugging for all levels
     */
    public void activate();

    /**
     * activate debugging for all levels greater or equal the given level
     *
     * @param level minimum level to activate
     */
    public void activate(int level);

    /**
     * deactivate debugging
     */
    public void deactivate();

    /**
     * deactivate debugging for the given level
     *
     * @param level debug level
     */
    public void deactivate(int level);

    /**
     * call this in critical code blocks before creating and writing a message.
     *
     * @param l debug level
     * @return true if a message may be written with the given level
     */
    public boolean active(int l);


}
