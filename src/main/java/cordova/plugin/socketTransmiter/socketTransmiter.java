/*
 * Sends a command string on a background thread to a TCP server at a given host and port, wrapped
 * in a short binary frame, as a Cordova plugin action. execute accepts only the action
 * sendToKDSSocketServer. It reads the first argument as a JSON object holding ip, port and cmds,
 * then starts a thread so the WebView call returns at once. The thread retries opening the
 * connection after pauses, writes one frame, and reports through the callback: success passes back
 * the input object and failure passes a text message.
 */
package cordova.plugin.socketTransmiter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class socketTransmiter extends CordovaPlugin {
	
	  /**
	   * Returning true for the handled action keeps Cordova from reporting it as unknown; the
	   * result arrives later from the worker thread through the callback.
	   */
	  @Override
	    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
	        if (action.equals("sendToKDSSocketServer")) {
	            // getJSONObject throws JSONException out of execute if the first argument is
	            // missing or is not an object.
	            final JSONObject message = data.getJSONObject(0);
	            Thread t = new Thread(new Runnable(){
	            	 @Override  
	                    public void run(){  
	            		sendToKDSSocketServer(message, callbackContext);
	                    }
	            	 
	            	 public void sendToKDSSocketServer(JSONObject message, CallbackContext callbackContext) {
	            	        // A null or empty object gets a failure at once, with no connection
	            	        // attempt.
	            	        if (message != null && message.length() > 0) {
	            	        	boolean err = true;
	            	        	String ip = "";
	            	        	int cnt = 0;
	            	        	 // cnt counts attempts. Attempts 1 to 3 that fail with IOException
	            	        	 // set err and sleep 5 seconds, and a fourth failure (cnt 4 > 3)
	            	        	 // ends the loop, so there are at most four connection attempts.
	            	        	 while (err) {
	            	        		 err = false;
	            	        		 cnt = cnt + 1;
	            	        		 try {
	            	            		 ip = message.getString("ip");
	            	                     String cmds = message.getString("cmds");
	            	                     int port = message.getInt("port");
	            	                     // Only IOExceptions from opening the socket reach this
	            	                     // loop, because errors after the socket is open are
	            	                     // caught and reported inside txToKDSSocketServer.
	            	                     this.txToKDSSocketServer(ip, port, cmds, callbackContext, message);
	            	                 } catch (JSONException e) {
	            	                 		sendFailure(callbackContext, "JSONException " + ip);
	            	                 } catch (IOException e) {
	            	                		if (cnt > 3) {
		            	                 			// If ip was never read, the final failure sends no
		            	                 			// callback message.
		            	                 			if (!ip.equals("")) {
		            	                 				sendFailure(callbackContext, "kds - "+ip+" is not available" );
		            	                 			}
		            	                 		} else {
		            	                 			// retry after a pause, up to three times
		            	                 			err = true;
		            	                 			try {
														Thread.sleep(5000);
													} catch (InterruptedException e1) {
														e1.printStackTrace();
														sendFailure(callbackContext, "InterruptedException " + ip);
													}
		            	                 		}
	            	                }
	            	        	 }
	            	        } else {
	            	            sendFailure(callbackContext, "Expected one non-empty string argument.");
	            	        }
	            	    }
	            	
	            	   // The socket is opened outside the try so that connection failures
	            	   // propagate to the caller's retry logic.
	            	   private void txToKDSSocketServer(String ip, int port, String cmds, CallbackContext callbackContext, JSONObject message) throws IOException{
	        		   Socket pu = new Socket(ip, port);
	        		   try {
	        			    DataOutputStream sckos = new DataOutputStream(pu.getOutputStream());
	        			    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        			    byte[] kdsMsg = cmds.getBytes(Charset.forName("UTF-8"));
	        			    // frame: STX, type, two zero bytes, big-endian length, payload, ETX
	        			    byte[] kdsSendMsg = new byte[6+kdsMsg.length+1];
	        			    byte stx = 2;
	        			    byte etx = 3;
	        			    byte t = 22;
	        			    kdsSendMsg[0] = stx;
	        			    kdsSendMsg[1] = t;
	        			    kdsSendMsg[2] = 0;
	        			    kdsSendMsg[3] = 0;
	        			    // The length is split into a high and a low byte; e.g. a 300-byte
	        			    // payload (0x012C) gives 1 then 44, in a frame of 307 bytes.
	        			    kdsSendMsg[4] = (byte) ((kdsMsg.length & 0xff00) >> 8);
	        			    kdsSendMsg[5] = (byte) (kdsMsg.length & 0x00ff);
	        			    for(int i=0; i<kdsMsg.length; i++) {
	        			      kdsSendMsg[i+6] = kdsMsg[i];
	        			    }
	        			    kdsSendMsg[kdsSendMsg.length-1] = etx;
	        			    bos.write(kdsSendMsg);
	        			    // The frame is buffered first, then written to the socket in one
	        			    // writeTo call.
	        			    bos.writeTo(sckos);
	        			    sckos.close();
	        			    pu.close();
	        			    // Success is sent only after the stream and socket close without
	        			    // error.
	        			    sendSuccess(callbackContext, message);
	        			   } catch (ArrayIndexOutOfBoundsException e) {
	        				   sendFailure(callbackContext, "ArrayIndexOutOfBoundsException " + ip);
	        			   } catch (UnknownHostException e) {
	        				   	sendFailure(callbackContext, "UnknownHostException " + ip);
	        		   } catch (Exception e) {
	        			   sendFailure(callbackContext, "Exception from IP" + ip + "  "+e.getMessage());
	        		   } finally {
	        			   // Closing again in finally covers paths where an exception skipped the
	        			   // earlier close; an IOException here is ignored.
	        			   try {
	        				   pu.close();
	        			   } catch (IOException e) {
	        			   }
	        		   }
	        	 }
	                 });
	            t.start();
	        	return true;
	        } else {
	            return false;
	        }
	    }

	    /**
	     * Both helpers skip the call when the context is null.
	     */
	    private void sendSuccess(CallbackContext ctx, JSONObject data) {
	        if (ctx != null) {
	            ctx.success(data);
	        }
	    }
	    
	    private void sendFailure(CallbackContext ctx, String message) {
	        if (ctx != null) {
	            ctx.error(message);
	        }
	    }
}
