/*
 * Carries a reply object or an exception back to the client; isOK is false exactly when a non-null
 * exception was given, so new Response(e) reports failure with a null reply.
 */
package com.elviren.sms.proxy.protocol;

import java.io.Serializable;

public class Response implements Serializable {

  private boolean _isOK=true;
  private Exception _exception=null;
  private Object _response=null;
  public Response(Object response) {
      this(response,null);
  }
  public Response(Exception exception) {
      this(null,exception);
  }
  public Response(Object response,Exception exception) {

      if (exception!=null)
          _isOK=false;

      _exception=exception;
      _response=response;
  }
  public boolean isOK() {
      return _isOK;
  }
  public Exception getException() {
      return _exception;
  }
  public Object getResponse() {
      return _response;
  }
}
