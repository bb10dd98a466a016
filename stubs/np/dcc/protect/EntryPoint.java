/*
 * Stand-in for the code protector's loader. The real one loads the protected native bodies of the
 * activity's methods; in this build those methods are plain Java, so there is nothing to load.
 */
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {}

    public static void stub(int index) {}
}
