/*
 * Answers a Request by its type: type 0 yields a success Response, other types yield null, and an
 * exception from the request is wrapped in a failing Response.
 */
package com.elviren.sms.proxy.protocol;

/**
 * This class handles the protocol of Proxy Server.
 */

public class Protocol {

  private final int SEND_SMS = 0;
  private final int RECEIVE_MESSAGE = 0;
  private Request _request;

  public Protocol(Request request) {
    _request = request;
  }

  public Response getResponse() {
    Response res = null;
    try {
      int requesttype = _request.getRequestType();

      switch (requesttype) {
      case SEND_SMS:
        res = new Response("Messages successfully sent");
        break;
      }
    }
    catch (Exception e) {
      res = new Response(e);
    }
    return res;
  }
}
