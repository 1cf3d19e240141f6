/** A$XCOM
  * Manual test:
  * ["-test"] ["-sv$"|"-dld"|"-zix"] [further arguments of the selected tool]
  */
public class A$XCOM {
  private static boolean tm = false; // test mode

  /** starts the tool(s) selected by the arguments
    * @param args
    * @return void
    */
  public static void main(String[] args) {

    String arg;
    for (int i=0; i<args.length; i++) {
      arg = args[i];
      if(arg.toLowerCase().indexOf("-test")==0) tm = true;
      if(tm) System.out.println(arg);

      if(arg.toLowerCase().indexOf("-sv$")==0) { // xSYNC and xQUEUE server
        // H2XSYN.main starts a watcher thread and returns, while H2XPRQ.main keeps serving; each
        // tool gets all arguments and picks its own options.
        H2XSYN.main(args); // xSYNC
        H2XPRQ.main(args);
      } else if(arg.toLowerCase().indexOf("-dld")==0) { // xDLD
        H2XDLD.main(args);
      } else if(arg.toLowerCase().indexOf("-zix")==0) { // xZIX
        H2XZIX.main(args);
      } // end if
    } // end loop

  } // end main of A$XCOM

}
