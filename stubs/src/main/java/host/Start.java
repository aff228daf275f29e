/* Stand-in for the Forge server launcher: placeholder. */
package host;
public final class Start { public static void main(String[] a) { System.out.println("start"); } }
