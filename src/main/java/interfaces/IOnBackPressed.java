/*
 * Lets an object react to the back key and return a boolean.
 */
package interfaces;

public interface IOnBackPressed {
    boolean onBackPressed();
}
