/*
 * Pairs an address with a recipient type: to, cc or bcc.
 */
package com.elviren.sms;

/**
 * Recipient of a Message
 */

public class Recipient {
//====================================================================

  public static final int RT_TO = 0x01;
  public static final int RT_CC = 0x02;
  public static final int RT_BCC = 0x03;
  /**
   * A package-private code with no public name; neither constructor checks the type value it is
   * given.
   */
  static final int RT_UNKNOWN = 0x04;

  private String address;
  private int type;
//====================================================================
  public Recipient(String address, int type) {
    this.address = address;
    this.type = type;
  }

  /**
   * Defaults the type to RT_TO.
   */
  public Recipient(String address) {
    this.address = address;
    this.type = RT_TO;
  }

//--------------------------------------------------------------------
  /**
   * @return address.
   */
  public String getAddress() {return(this.address);}
//--------------------------------------------------------------------
  /**
   * @return recipient type.
   */
  public int getType() {return(this.type);}
}
