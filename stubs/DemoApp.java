// Stand-in for the product that QBootLoader starts: prints where it was loaded from and its arguments.
public class DemoApp {

    public static void main ( String[] args ) {
        System.out.println( "DemoApp from " + DemoApp.class.getProtectionDomain().getCodeSource().getLocation() + ": " + String.join( " ", args ) );
    }

}
