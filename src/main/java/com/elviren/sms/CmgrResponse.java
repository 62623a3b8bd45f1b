/*
 * Turns the raw bytes of a modem reply into a Response: lines are joined with semicolons until the
 * first OK, ERROR or +CMS ERROR line, and null input is marked as an error.
 */
package com.elviren.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

class CmgrResponse extends Response {   
    CmgrResponse(){
        
    }
    
    CmgrResponse(byte[] bytes) throws IOException {
        if(bytes == null) {
            blnError = true;
            return;
        }

        BufferedReader br = new BufferedReader(new StringReader(new String(bytes)));
        String strLine = null;
        while ((strLine = br.readLine()) != null) {
            // Parsing stops at the first final result line, so later lines are ignored; only OK
            // clears the error flag.
            if((strLine.equals("OK")) ||(strLine.equals("ERROR")) ||(strLine.startsWith("+CMS ERROR"))) {
                blnError = !(strLine.equals("OK"));
                return;
            } else {
                strResponse += strLine + ";";
            }
        }
    }

	public String toString(){return "AtReplyCmgr={'" + strResponse + "',error:" + blnError + "}";}
}
