/*
 * Plain field holders that Gson turns into and out of JSON for the server exchanges; each field
 * name is its JSON key, so renaming a field changes what is sent or read. Wrapper fields such as
 * Integer and Boolean may be null and Gson then omits them, while primitives are always written.
 */
package com.free.videocalling.live;

public class GsonClasses {

	public static class RegWithUsReq{
		public String name;
		public String email;
		public String regId;
		public String id;
	}
	public static class RegWithUsRes{
		public int status;
		public boolean isNewUser;
	}
	
	public static class InitiateCallReq {
		public String callerName;
		public String callerId;
		public String calleeId;
		public Integer version;
	}
	public static class InitiateCallRes {
		public int status;
	}

	public static class ConnectionStatus {
		public String id;
		public boolean isConnected;
	}
	
	public static class Message{
		public String id;
		public String msg;
		/**
		 * Left null by the bye message, so it never appears in that body.
		 */
		public Boolean checkRemoteConn;
	}
	
	public static class CallResponseReq{
		public String callerId;
		public String calleeId;
		public boolean hasAnswered;
		public Integer version;
	}
	
	public static class CallResponseRes{
		public String channelToken;
		public String turnData;
		public String pcConfig;
		public String pcConstraints;
		public String mediaConstraints;
		public String gaeBaseUrl;
	}
	
	public static class Ping{
		public String id;
		public boolean isRequest;
		public String remoteId;
		public String type;
	}
}
