/*
 * Renders a UCP operation as a framed string: the header, a slash, the operation body and a slash,
 * wrapped in stx and etx, with a checksum placed before etx.
 */
package com.elviren.sms;

class SmsFrame extends UCP {

  /**
   * Creates new SmsFrame
   */
  //Constructors
  SmsFrame(String destinationAddress, int transactionNumber) {
    super(destinationAddress, transactionNumber);
  }

  //Operations
  public String toString() {
    String body = this.operation.toString();

    final int length = 17 + body.length();
    // The header length is set before the header is rendered because it depends on the body; a
    // 10-character body gives 27.
    header.length = length;

    StringBuffer message = new StringBuffer();

    message.append(this.header.toString());
    message.append('/');
    message.append(body);
    message.append('/');

    body = message.toString();
    message.setLength(0);

    message.append(stx);
    message.append(body);
    // The checksum is taken over the header and body with an "X" appended.
    message.append(checksum(new StringBuffer(body).append("X").toString()));
    message.append(etx);

    return message.toString();
  }

  static SmsFrame createEmpty(int transactionNumber) {
    SmsFrame result = new SmsFrame(opSubmitRequest, transactionNumber);
    Data5x data = (Data5x) result.operation;
    data.setField(Data5x.recipientIndex, "");
    data.setField(Data5x.originatorIndex, "");
    data.setField(Data5x.messageTypeIndex, "");
    return result;
  }
}
