import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** a socket server running in command line mode.
  * Each connection sends a request package, which is put as a Q$ file into the
  * queue folder; the content of the matching R$ response file is sent back.
  * The port is set by the parameter -p:<port#>, its default is 5047.
  * At most four connections are served at the same time.
  */
public class H2XPRQ implements Runnable {
	private static boolean tm = false; // test mode
	private static volatile byte activeCount = 0;
	private static byte serial = 0;
	private Socket connection = null;
	private String folder = "";
	private String fileTag = "";
	private byte[] content = new byte[0];
	private String encoding = "UTF-8";
	private File file;

	/** constructor assigns all relevant variables
	  * @param connection a SOCKET to talk to
	  * @param folder queue folder
	  * @param id workstation tag, its first five characters are used for the file names
	  * @param encoding encoding of the response
	  */
	public H2XPRQ(Socket connection, String folder, String id, String encoding) {
		this.connection = connection;
		this.folder = folder;
		// cycles through the digits '1'..'7','0'
		serial = (byte)((((serial+1) & 7)| 0x30));
		// id must have at least five characters. From main, -w:42 gives id PRQ420, so the tags run
		// PRQ421..PRQ427, PRQ420 and then repeat.
		fileTag = id.substring(0,5)+(char)serial;
		this.encoding = encoding;
		// counted here, in the accepting thread, so main sees it before it accepts again
		synchronized(H2XPRQ.class) { activeCount++; }
	} // end constructor H2XPRQ

	/** serves one connection
	  * @param -
	  * @return -
	  */
	public void run() {

		if(tm) System.out.println("rn: "+activeCount);
		try {
			
			try {
				int r;
				StringBuffer sbr = new StringBuffer(256);
				sbr.append("PG('");
				// package header
				sbr.append("......H2DE00R$"+fileTag);
				sbr.append("................");
				sbr.append("................");
				sbr.append("63')");
				InputStream b  = new BufferedInputStream(connection.getInputStream());
				if(tm) System.out.println("receive:");
				
				READ: while (true) {
					r=b.read();
					if(r != -1) {
						if(tm) System.out.write(r);
						// Each byte is stored as the char of the same value, 0..255, so the cast
						// into postBody restores it.
						sbr.append((char)r);
						String getEnd = sbr.toString(); // end of a reasonable package
						// After each byte the whole buffer is searched for an end marker; end of
						// stream also ends the request.
						if(
							   getEnd.indexOf("</SOAP-ENV:Envelope>")==-1
						    && getEnd.indexOf("\nQUIT\n")==-1
						    && getEnd.indexOf("\nQUIT\r")==-1
						    && getEnd.indexOf("\rQUIT\n")==-1
						    && getEnd.indexOf("\rQUIT\r")==-1
						    && getEnd.indexOf("</ETOSConnect>")==-1
						) {
							continue READ;
						} // end if
					} // end if, end of stream or end of package reached
					
					// remove stale response file, if still exists
					file = new File(folder+"R$"+this.fileTag+".PGO");
					// Tags repeat after eight connections, so leftover files of an earlier
					// connection with the same tag are removed first.
					if(file.exists() && file.isFile()) file.delete();
					// remove stale queue entry, if still exists
					file = new File(folder+"Q$"+this.fileTag+".PGO");
					if(file.exists() && file.isFile()) file.delete();
					
					// put request into queue
					byte[] postBody = new byte[sbr.length()];
					for(int i=0; i<sbr.length(); i++) postBody[i] = (byte)sbr.charAt(i);
					// Written under .XXX and renamed afterwards, so the request appears as .PGO
					// only when complete.
					FileOutputStream queueGO = new FileOutputStream(folder+"Q$"+this.fileTag+".XXX");
					queueGO.write(postBody);
					queueGO.flush();
					queueGO.close();
					// give queue grant
					file = new File(folder+"Q$"+this.fileTag+".XXX");
					file.renameTo(new File(folder+"Q$"+this.fileTag+".PGO"));
					new FileOutputStream(folder+"Q$$$$$$$.PGO").close(); // touch the queue marker file
					// get response
					ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
					
					// up to 100 attempts, 100 ms apart, to open the response file
					int j = 100;
					// 100 attempts 100 ms apart wait about ten seconds. After the file opens, j is
					// 0, so a read error appends CRLF to the partial content.
					READFILE: while(j>0) {
						try (InputStream getReader = new FileInputStream(folder+"R$"+this.fileTag+".PGO")) {
							j=0;
							while((r=getReader.read()) != -1) {
								responseOutputStream.write(r);
							}
						} catch(Exception e) {
							if(--j>0) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ie) {};
								continue READFILE;
							} // end if
							
							// no response: answer with an empty line
							responseOutputStream.write(13);
							responseOutputStream.write(10);
						} // end try
					} // end loop READFILE
					// toString decodes the response with the platform default charset; it is
					// re-encoded in the -e: encoding, UTF-8 by default.
					content = responseOutputStream.toString().getBytes(encoding);
					OutputStream responseWriter = new BufferedOutputStream(connection.getOutputStream());
					responseWriter.write(content);
					responseWriter.flush();
					// remove response file, if still exists
					file = new File(folder+"R$"+this.fileTag+".PGO");
					if(file.exists() && file.isFile()) file.delete();
					// remove queue entry, if still exists
					file = new File(folder+"Q$"+this.fileTag+".PGO");
					if(file.exists() && file.isFile()) file.delete();
					break READ;
				} // end loop until end of meaningful network package
			} catch (IOException e) {
				System.err.println(e);
			} finally {
				connection.close();
			} // end try
		} catch (IOException e) {} // end try
		synchronized(H2XPRQ.class) { activeCount--; }
	} // end method run of H2XPRQ

	/** main class of H2XPRQ
	  * @param args optional argument(s) (of String type)
	  * @return void
	  */
	public static void main(String[] args) {
		int port = 0;
		String folder = "//fileserver.example/OFFICE/";
		String fileTag = "PRQ000";
		String encoding = "UTF-8";

		// the usual command line processing loop
		String arg;
		for(int i=0; i<args.length; i++) {
			arg = args[i];
			if(arg.toLowerCase().indexOf("-test")==0) tm = true;
			if(tm) System.out.println(arg);

			// Pads or cuts to six characters: -w:42 gives PRQ420, -w:ABCDE gives PRQABC.
			if(arg.toLowerCase().indexOf("-w:")==0)    fileTag = ("PRQ"+arg.substring(3)+"000").substring(0, 6);
			if(arg.toLowerCase().indexOf("-s:")==0) folder = "//"+arg.substring(3)+"/PGXFILES/";
			if(arg.toLowerCase().indexOf("-v:")==0) folder = "//"+arg.substring(3)+"/PGXFILES/";
			if(arg.toLowerCase().indexOf("-x:")==0) folder = "//"+arg.substring(3)+"/PGXFILES/";
			// Any of these forms uses the PGXFILES share on the given host; the last one wins.
			if(arg.toLowerCase().indexOf("@")==0) folder = "//"+arg.substring(1)+"/PGXFILES/";
			if(arg.toLowerCase().indexOf("-p:")==0) {
				try{
					port = Integer.parseInt(arg.substring(3));
				} catch(Exception e) {};
			} // end if
			if(arg.toLowerCase().indexOf("-e:")==0) encoding = arg.substring(3);
		} // end loop

		// A missing, unparseable or out-of-range -p: value falls back to 5047.
		if(port < 1 || port > 65535) port = 5047; 

		ServerSocket server = null;
		try {
			server = new ServerSocket(port);
			if(tm) System.out.println("Accepting connections on port "+server.getLocalPort());
			while(true) {
				if(activeCount > 3) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {};
					continue;
				} // end if
				try {
					Socket connection = server.accept();
					Runnable r = new H2XPRQ(connection, folder, fileTag, encoding);
					new Thread(r).start();
				} catch (IOException e) {} // end try
			} // end infinite listening loop
		} catch (IOException e) {
			System.err.println("Could not start server. Port Occupied");
		} // end try
	} // end main of H2XPRQ
} // end class H2XPRQ
