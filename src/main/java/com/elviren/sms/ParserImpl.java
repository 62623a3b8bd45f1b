/*
 * Parses modem lines that start with +CMT. It splits the line on punctuation and spaces, keeps the
 * second token as the sender number and collects tokens five through twenty-four as the message
 * words. Callers read the results through the getters after each parseData call.
 */
package com.elviren.sms;

import java.util.StringTokenizer;
import java.util.Vector;

public class ParserImpl  implements ParserIntf {

	private String strMobileNumber;
	private String strKeyWord=null;

	/**
	 * The words of the +CMT line parsed last.
	 */
	Vector vecMessage =new Vector();
    public ParserImpl() {
    }

    public void parseData(String strData) {
		StringTokenizer st=null;
		int count=0;

		// Any other line leaves the number and words of the last +CMT line in place, and a null
		// line throws NullPointerException here.
		if(strData.startsWith("+CMT")){
			vecMessage = new Vector();
			// Empty pieces between adjacent delimiters are skipped and each token is printed; for
			// +CMT: "12345",,"x" hi there, token 2 is 12345 and token 5 is there.
			st = new StringTokenizer(strData,",;_-. \'><=\"");
			while (st.hasMoreTokens()) {
				count++;
				String str =st.nextToken();
				   System.out.println(str);
				if(count==2){
				strMobileNumber=str;
				}
				if(count==5)
					 if(str!=null)
				vecMessage.add(str);

				if(count==6)
					if(str!=null)
				vecMessage.add(str);

				if(count==7)
					if(str!=null)
				vecMessage.add(str);

				if(count==8)
					if(str!=null)
				vecMessage.add(str);

				if(count==9)
					if(str!=null)
				vecMessage.add(str);
				
				if(count==10)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==11)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==12)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==13)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==14)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==15)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==16)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==17)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==18)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==19)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==20)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==21)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==22)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==23)
					if(str!=null)
					vecMessage.add(str);
				
				if(count==24)
					if(str!=null)
					vecMessage.add(str);
				
				}}

			}

	public String getMobileNumber() {
		return strMobileNumber;
	}

	public Vector getMobileMessage(){
		return vecMessage;
	}

}
