/*
 * Reports a caught exception only by printing its stack trace to standard error.
 */
package bravevex.lonicera.crash;

public class ExceptionHandler {

    public static void handler(Exception e) {
        e.printStackTrace();
    }

}
