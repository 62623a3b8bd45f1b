package com.elviren.sms.proxy.protocol;

import java.io.Serializable;

/**
 * This class defines the request sent from client to server
 */

public class Request implements Serializable {

  private int _requestType;
  /**
   * The payload is serialized with the request, so it must itself be Serializable.
   */
  private Object _request;

  public Object getRequest() {
    return _request;
  }

  public int getRequestType() {
    return _requestType;
  }

  public void setRequest(Object request) {
    _request = request;
  }

  public void setRequestType(int requestType) {
    _requestType = requestType;
  }
}
