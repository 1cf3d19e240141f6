import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** some tool to handle zipfiles
  * writes the content of all entries of a zip file into one destination file;
  * with p3 set, every entry named PC3*.PGO starts a new file of that name
  * required parameter:
  * -s:
  * optional parameter:
  * -d:
  */
public class H2XZIX {

  private static boolean tm = false; // test mode
  /**
   * Starts false; -pc3 turns splitting on.
   */
  private static boolean p3 = false; // splitting file characteristic

  static byte opt$ = 0;
  static File outputFile = null;
  static FileOutputStream outputStream = null;
  static String outputName = null;
  static String optm = null;

  public static void GOZIPGEN(String name) throws IOException{
    outputName = name;
    outputFile = new File(outputName);
    outputStream = new FileOutputStream(outputName);
  } // end GOZIPGEN

  public static void GOZIPPUT(int write) throws IOException{
    outputStream.write(write);
  } // end GOZIPPUT

  public static void GOZIPEND() throws IOException{
    outputStream.flush();
    outputStream.close();
  } // end GOZIPEND

  public static void GOZIPGET(ZipFile zip, ZipEntry entry) throws IOException {
    BufferedInputStream b = new BufferedInputStream(zip.getInputStream(entry));
    int r;
    while ((r=b.read()) != -1) {
      GOZIPPUT(r);
    } // end loop
    b.close();
  } // end GOZIPGET

  public static void GOZIPDIR(String zipN) throws IOException {
    try (ZipFile zip = new ZipFile(zipN)) {
      Enumeration<? extends ZipEntry> items = zip.entries();
      while (items.hasMoreElements()) {
        ZipEntry entry = items.nextElement();
        String zipItem = entry.getName();
        if(p3) {
          if(zipItem.startsWith("PC3") && zipItem.endsWith(".PGO")) {
          // Checked before the current output is closed; on failure that output stays open and main
          // closes it.
          if(!isInsideWorkingFolder(zipItem)) {
            throw new IOException("entry "+zipItem+" is outside of the working folder");
          }
          // Entries before the first PC3 entry go to the -d: file; each PC3 entry and those after it
          // go to the file named by it.
          GOZIPEND();
          GOZIPGEN(zipItem);
          }
        } // end if
        GOZIPGET(zip, entry);
      } // end loop
    } // end try
  } // end GOZIPDIR

  private static boolean isInsideWorkingFolder(String name) throws IOException {
    File base = new File("").getCanonicalFile();
    // Canonical paths resolve .. and links; Path.startsWith compares whole name elements, so a
    // sibling folder sharing a prefix does not match.
    File target = new File(name).getCanonicalFile();
    return target.toPath().startsWith(base.toPath()) && !target.equals(base);
  } // end isInsideWorkingFolder

  /** main class of H2XZIX
    * @param args optional argument(s) (of String type)
    * @return void
    */
  public static void main(String[] args) {

    String sourceZIP      = "XXXXXXXX.ZIP";
    String destinationTAG = "XXXXXXXX.XXX";

    String arg;
    for(int i=0; i<args.length; i++) {
      arg = args[i];
      if(arg.toLowerCase().indexOf("-test")==0) tm = true;
      if(tm) System.out.println(arg);

      if(arg.toLowerCase().indexOf("-pc3")==0) p3 = true;
      if(arg.toLowerCase().indexOf("-s:")==0) sourceZIP = arg.substring(3);
      if(arg.toLowerCase().indexOf("-d:")==0) destinationTAG = arg.substring(3);
    } // end loop

    // If this fails, outputStream stays null and the first write or close in GOZIPDIR fails, reported as
    // could not process.
    try { GOZIPGEN(destinationTAG); } catch(Exception e) {System.err.println("could not create "+destinationTAG);} // end try
    try { GOZIPDIR(sourceZIP); } catch(Exception e) {System.err.println("could not process "+sourceZIP);} // end try
    try { GOZIPEND(); } catch(Exception e) {} // end try

  } // end main of H2XZIX

}
