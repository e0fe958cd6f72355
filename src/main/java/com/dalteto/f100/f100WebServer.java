package com.dalteto.f100;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.UrlEncoded;

 /* This implements a web server to implement browser access to the F100. 
  * 
  * URLs starting with /cgi/ trigger commands; any other URL is served
  * from the f100/www directory on external storage.
  */

public class f100WebServer extends Server {
	public F100Data fdata;
    Handler handler;
	
	f100WebServer(int port) {
		super(port);
	}
		
	public void init() {
		
		handler= new AbstractHandler()
		{
	    @Override
         public void handle(String target, Request request,
   	                       HttpServletRequest httpRequest,
         HttpServletResponse response) 
         throws IOException, ServletException
    	 {
        
    	// The whole body goes into one buffer first, because both the form parameters and the
    	// multipart upload parsing below work on it.
    	try {
			byte[] buf = new byte[1000000];
    		int n=0;
    		int c=0;
    		Log.i("F100","Web connection");
			Log.i("F100","target:" + target); 
			Log.i("F100","encoding: " + httpRequest.getCharacterEncoding()); 
			Log.i("F100","Method:" + httpRequest.getMethod());
			  
			InputStream is =  httpRequest.getInputStream();
			// Reads until end of stream or until 999999 bytes are stored, so a longer body is cut
			// there; n ends as the number of bytes held.
			while(c!=-1 && n < 999999) /* read until it says eof hopefully, end of filename */ {
				c=is.read(buf, n, buf.length - n);
				if(c>0) n+=c;
			}
        	Log.i("F100","buf length=" + String.valueOf(n)); 
        	String strBuf = new String(buf, 0 , n);
        	//
        	// get the file type
        	//
        	String type = httpRequest.getContentType();
			Log.i("F100","Data type:" + type); 
			Log.i("F100","Posted data:" + strBuf);
			
			// The body is parsed as URL-encoded pairs whatever the content type, so progtext, run
			// and fname must come in the body; the upload branch does not use these parameters.
			UrlEncoded parameters = new UrlEncoded(strBuf);
			Log.i("F100","Posted decoded:" + strBuf);
			Log.i("F100","Progtext:" + parameters.getString("progtext")); 
			  
			
    		response.setContentType("text/html");
    		response.setStatus(HttpServletResponse.SC_OK);

    		//
    		// if top level html page was requested, start at proper point
    		//
    		if(target.contentEquals("/") || target.length()==0) target="/index.html";
    		
    		//
    		// respond to commands from web page controls.
    		//
    		if(target.startsWith("/cgi/")) {
    				if(target.contentEquals("/cgi/run")) {
                    	// Only from STATE_IDLE is new text stored, and the start state is set only
                    	// when a run field is present, so a post without it just loads the text;
                    	// from pause or hold the state goes straight to running.
                    	switch(fdata.state) {
                		case F100Data.STATE_IDLE:
                    		fdata.prog=parameters.getString("progtext");
                    		if(parameters.getString("run")!=null) fdata.state=F100Data.STATE_START;
                			break;
						case F100Data.STATE_PAUSE:
						case F100Data.STATE_HOLD:
                			fdata.state=F100Data.STATE_RUNNING;
                			break;
						default:
                			break;
                		}
                    	response.getWriter()
              		  	.println("ok");
    				}
    				else if(target.contentEquals("/cgi/disconnect")) {
                    	// stops a running program and closes the link; nothing is sent back
    					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_STOP;
    					// Nothing is written, so the client gets the status and content type set
    					// above with an empty body.
    					fdata.dIO.close();
    				}
    				else if(target.contentEquals("/cgi/stop")) {
    					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_STOP;
                    	response.getWriter()
              		  	.println("ok");
    				}
    				else if(target.contentEquals("/cgi/skip")) {
    					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_SKIP;
                    	response.getWriter()
              		  	.println("ok");
    				}
    				else if(target.contentEquals("/cgi/pause")) {
    					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_PAUSE;
                    	response.getWriter()
              		  	.println("ok");
    				}
    				else if(target.contentEquals("/cgi/hold")) {
    					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_HOLD;
                    	response.getWriter()
              		  	.println("ok");
    				}
    				else if(target.contentEquals("/cgi/continue")) {
    					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_CONTINUE;
                    	response.getWriter()
              		  	.println("ok");
    				}
    				
					else if(target.contentEquals("/cgi/filelist")) {
                    	// Builds text such as { filelist:[{name:'a.txt'},{name:'b.txt'}, ] },
                    	// keeping the trailing comma; subdirectories are skipped and a missing
                    	// folder gives an empty list.
                    	String flist="{ filelist:[";           
    					File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/data");
	         		  
	         			File[] files = directory.listFiles();
	         			if (files == null) files = new File[0];
	         			for(File aFile : files)
	         			{
	         				if(aFile.isFile())
	         				{
	                      	  flist=flist.concat("{name:'" + aFile.getName() + "'},");
	                      	  Log.i("F100",aFile.getName());
	         				}
	         			}
                    	response.getWriter()
              		  	.println(flist +" ] }");
    					
    				}
    				
    				else if(target.contentEquals("/cgi/openfile")) {
    					// only the file name is used, so the path stays inside f100/data
    					fdata.fname= new File(parameters.getString("fname")).getName();
    					String data="";
    					
    					// An empty name skips the read and returns an empty line, and a null read
    					// result also becomes an empty string.
    					if(fdata.fname.length()>0) {
    	                	Log.i("F100",Environment.getExternalStorageDirectory().getAbsolutePath() +"/f100/data/" + fdata.fname);
	         				if(fdata.fname.length()>0) data=  ARUtil.readFile(Environment.getExternalStorageDirectory().getAbsolutePath() +"/f100/data/" + fdata.fname);
	         				if(data==null) data="";
    					}

	         				response.getWriter()
              		  	.println(data);
    						
    				}
    				
    				
    				else if(target.contentEquals("/cgi/save")) {
    					// only the file name is used, so the path stays inside f100/data
    					fdata.fname= new File(parameters.getString("fname")).getName();
    					String data=   parameters.getString("progtext");
    					
    					// With an empty name nothing is written, but ok is still returned.
    					if(fdata.fname.length()>0) {
    	                	Log.i("F100","fname:" + fdata.fname);
    	                	ARUtil.writeFile(Environment.getExternalStorageDirectory().getAbsolutePath() +"/f100/data/" + fdata.fname, data);
    					}

	         				response.getWriter()
              		  	.println("ok");
    						
    				}
    				
    				
    				else if(target.contentEquals("/cgi/upload")) {
             		   // multipart body: find the boundary, the file name and the file data
             			 
             			byte [] boundarylit = {98,111,117,110,100,97,114,121,61};
            			 // The boundary is everything after the nine-byte literal in the
            			 // Content-Type header, hence pos+9.
            			 byte[] typeb= type.getBytes();
           			 
            			 int pos = ARUtil.byteIndexOf(typeb, boundarylit, 0);
            			 
            			 byte[] boundaryb=Arrays.copyOfRange(typeb, pos+9, typeb.length);
            			 String boundary =  new String(boundaryb);
         				Log.i("F100","boundary:"+ boundary); 
         				

         			 	// Moving past the first boundary in the body makes the name search start
         			 	// inside the first part.
         			 	pos = ARUtil.byteIndexOf(buf, boundaryb, 0);
         				pos=pos+ boundaryb.length;
         				
                      	byte []filenamelit= {102,105,108,101,110,97,109,101,61}; 
                      	// Adding 10 skips the nine-byte literal and one more byte, so pos lands on
                      	// the first character of the name, which runs up to the next one-byte
                      	// marker found at j.
                      	pos= ARUtil.byteIndexOf(buf, filenamelit, pos)+10;
                      	
                      	byte [] quotelit= {34};
                      	int j = ARUtil.byteIndexOf(buf, quotelit, pos);
                      	// only the file name is used, so the path stays inside f100/data
                      	String lfilename= new File(new String(Arrays.copyOfRange(buf, pos, j))).getName();
                      	pos=j;
                      	
         				Log.i("F100","filename:"+ lfilename); 
                      	byte[] nllit= {13,10};
                    	// Each step jumps past the next two-byte separator; three jumps lead from
                    	// the end of the name to the first content byte.
                    	pos= ARUtil.byteIndexOf(buf, nllit, pos) +2;
                    	pos= ARUtil.byteIndexOf(buf, nllit, pos) +2;
                    	pos= ARUtil.byteIndexOf(buf, nllit, pos) +2;
                   	
                       	// The content stops at n minus the boundary length minus 8; for n=1000 and
                       	// a 40-byte boundary it is buf[pos] up to buf[951].
                       	byte[] datab=Arrays.copyOfRange(buf, pos, n-boundaryb.length-8);
                    	if(lfilename.endsWith(".zip")) {
                    		// .zip uploads are ignored
                    	} else {
                    		ARUtil.writeFile(Environment.getExternalStorageDirectory().getAbsolutePath() +"/f100/data/" + lfilename, new String(datab));

                    		
                    	}

           				response.getWriter()
          		  		.println("ok");

    				}
    				
    				else if(target.contentEquals("/cgi/status")) {
    					String errStr="";
    					// A nonzero fdata.error adds the line number and message; otherwise error
    					// stays empty.
    					if(fdata.error!=0) errStr="Error on line " + String.valueOf(fdata.errorLine) + " : " + fdata.errMsg;
    					
    					// elapsedTime is divided by 10^9 into whole seconds; 3725 seconds prints
    					// as 1h:02m:05s.
    					long et = fdata.elapsedTime/1000000000;
    					
    					String elapsedStr=String.format("%dh:%02dm:%02ds",
    							et/3600,
    							(et%3600)/60,
    							et%60);
    					
    					String totalStr = "";
    					
    					// totalTime is formatted as seconds after truncation to long; zero leaves
    					// totaltime empty.
    					if(fdata.totalTime!=0) {
    						long t = (long) (fdata.totalTime);
    						totalStr=String.format("%dh:%02dm:%02ds",
    							t/3600,
    							(t%3600)/60,
    							t%60);
    					}
                    	response.getWriter()
              		  	.println("{ error:'" + errStr + "', elapsedtime:'" + elapsedStr + "', totaltime:'" + totalStr + "' }");
    				}
    				
    				
    				
    		} else {

         		  String wwwPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/f100/www";
         		  // Canonical paths keep targets such as /../x from leaving f100/www; those get
         		  // 404 with an empty body.
         		  if(!isWithin(new File(wwwPath), new File(wwwPath + target))) {
         			  response.setStatus(HttpServletResponse.SC_NOT_FOUND);
         		  } else {
         		  String data= ARUtil.readFile(wwwPath + target);
         		  response.getWriter()
   		  		.println(data);
         		  }
    		}
    		// Reached only without an exception; any exception is logged and swallowed, so
    		// setHandled is skipped for that request.
    		request.setHandled(true);
         		
    		} // end of try
        	catch (Exception x) {
        		Log.i("F100","Error:" + x.getMessage());
        	}
			  
    		}
         };  
    setHandler(handler);
   	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

		
}
