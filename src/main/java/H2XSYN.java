import java.io.File;

/** watches a PGOnnn.BAT file and exits the JVM
  * when the file has been missing for three checks in a row (one check per second)
  */
public class H2XSYN implements Runnable {

  private static boolean tm = false; // test mode

  private String   batName = "";
  private String   suffix;
  private File     file;
  private int      missingCount;

  /** constructor assigns all relevant variables
    * @param w3ID workstation identity, its 4th and 5th character give the number of the watched file
    */
  public H2XSYN(String w3ID) {
    String hexDigits = "123456789ABCDEF";
    // Characters 3 and 4 are read as uppercase hex digits, any other counting as 0: PGO1Ax gives
    // 16*1+10 = 26, hence PGO026.BAT.
    suffix = "000000"+Integer.toString(16*(1+hexDigits.indexOf(w3ID.substring(3,4)))+1*(1+hexDigits.indexOf(w3ID.substring(4,5))));
    batName = ("PGO"+suffix.substring(suffix.length()-3)+".BAT");
    missingCount = 0;
  } // end constructor H2XSYN

  /** invokes operation
    * the loop sleeps for a second
    * @param -
    * @return -
    */
   public void run() {
     if(tm) System.out.println("monitoring: "+ batName);
       while(true) {
         try { Thread.sleep(1000); } catch (InterruptedException e) {};
         file = new File(batName);
         if(file.exists()) {
            missingCount = 0;
         } else {
            missingCount++;
            if(tm) System.out.println("file "+batName+" missing");
            // Exits about three seconds after the file disappears; System.exit also stops any
            // server started in the same JVM.
            if(missingCount >2) System.exit(0);
         }
       } // end infinite loop
    } // end method run of H2XSYN

    /** main class of H2XSYN
      * @param args optional argument(s) (of String type) -test for some logging
      * and -w:w3id
      * @return -
      */
    public static void main(String[] args) {

      String  w3ID = "PGO000";
       // the usual command line processing loop
       String arg;
       for (int i=0; i<args.length; i++) {
          arg = args[i];
          if(arg.toLowerCase().indexOf("-test")==0) tm   = true;
          if(tm) System.out.println(arg);

          // From -w:1A this builds PGO1Ax.BAT; H2XPRQ reads the same -w: option.
          if(arg.toLowerCase().indexOf("-w:")==0) w3ID = ("PGO"+arg.substring(3)+"xxx").substring(0, 6)+".BAT";
       } // end loop

       try{
         Runnable r = new H2XSYN(w3ID);
         // The thread is not a daemon, so it keeps the JVM running after main returns.
         new Thread(r).start();
       } catch (Exception e) {}
    } // end main

} // end class H2XSYN
