/*
 * Immutable pair of an error domain and code, with a mutable holder for passing one back to a
 * caller. The default is domain 0 with code -1, and matches compares only the code.
 */
package app.core;

public class ErrorInfo extends ReflectBase {
    public static class ErrorHolder{
      public ErrorInfo error;
    }
    
    public final int errorType, errorCode;
      
    public ErrorInfo(int domain, int code){
      errorCode = code;
      errorType = domain;
    }
    public ErrorInfo(){
       errorCode = -1;
       errorType = 0;
    }
    
    public boolean matches(int code){
        return (errorCode == code);
    }
    
    public String toString(){
     return "Error "+errorType+", "+errorCode;
    }
  }
