import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/** should be able to download a file from a given URI and save it in a given file name
  * it is intended to be executed just as a java command line paramter (java H2XDLD -arg1 -arg2 .... -argN), not as a servlet!
  * arguments are:
  *   one parameter starting with -s:  setting uri for source url (e.g. http://www.google.de/default.html)
  *   one parameter starting with -d:  setting path and file name for destination url (e.g. /usr/local/test/default.tst)
  * optional arguments are:
  *   one parameter starting with -test to have some logging
  */
public class H2XDLD {
  private static boolean tm = false; // test mode

  /** main class of H2XDLD
    * @param args optional argument(s) (of String type)
    * @return void
    */
  public static void main(String[] args) {

    String sourceURL = "http://www.vendor.example/index.htm";
    String destinationPath = "C:/PGINDEX.TST";

   // the usual command line processing loop
   String arg;
   for (int i=0; i<args.length; i++) {
      arg = args[i];
      if(arg.toLowerCase().indexOf("-test")==0) tm = true;
      if(tm) System.out.println(arg);

      // Options match case-insensitively but keep the case of their value; a repeated option
      // overrides the earlier one.
      if(arg.toLowerCase().indexOf("-s:")==0) sourceURL = arg.substring(3);
      if(arg.toLowerCase().indexOf("-d:")==0) destinationPath = arg.substring(3);
    } // end loop

    FileOutputStream destinationOutputStream = null;
    InputStream sourceInputStream = null;
    BufferedInputStream sourceInputStreamBuffer = null;
    Reader sourceInputStreamBufferReader = null;

    // make sure all goes fine
    try { //outside

        // open output file
        destinationOutputStream = new FileOutputStream(destinationPath);
        // The destination is opened before the URL, so a failed download still leaves an empty or
        // partial file, which is then closed below.
        try { //inside

            // build up streams, reader, and buffer
            sourceInputStream = new URL(sourceURL).openStream();
            sourceInputStreamBuffer = new BufferedInputStream(sourceInputStream);
            // ISO-8859-1 maps every byte to the char of the same value, so writing each char as a
            // byte reproduces the source bytes unchanged.
            sourceInputStreamBufferReader=new InputStreamReader(sourceInputStreamBuffer, "ISO-8859-1");
            int c;
            while ((c=sourceInputStreamBufferReader.read()) != -1) {
                // copy each character as one byte
                destinationOutputStream.write(c);
            } // end reading loop
        } catch (MalformedURLException e) {
            System.err.println(sourceURL+" is not a parseable URL."); // bad URL
        } catch (IOException e2) {
            System.err.println(e2);
        } finally {
            // release the URL stream, also after a failed download
            try { if(sourceInputStream != null) sourceInputStream.close(); } catch (IOException e3) {} // end try
        } // end inside try

        // Reached after any download error too; only failing to open the destination skips both
        // download and close.
        destinationOutputStream.flush();
        destinationOutputStream.close();

    } catch (IOException e1) {
        // the destination could not be opened or written
        System.err.println(e1);
    }// end outside try

  } // end main of H2XDLD

}
