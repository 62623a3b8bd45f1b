/*
 * Keeps one counter per context string in a static map that every instance shares; addContext sets
 * a context to 0 and must come before updateSequence, which adds one to it.
 */
package com.elviren.smpp.pdu;

import java.util.HashMap;
import java.util.Map;

public class SequenceNumberGenerator {
    static Map _sequences = new HashMap();

    /**
     * For a context never passed to addContext, the map returns null and intValue() throws
     * NullPointerException.
     */
    private static int getSequence(String context) {
        return ((Integer) _sequences.get(context)).intValue();
    }


    public void updateSequence(String context){
        int sequence = getSequence(context);
        sequence++;
        setSequence(context,sequence);
    }

    private void setSequence(String context,int number){
        _sequences.put(context,new Integer(number));
    }


    public static void addContext(String context){
        _sequences.put(context,new Integer(0));
    }



}
