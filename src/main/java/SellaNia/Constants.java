/*
 * Holds a static table of five byte values for this package.
 */
package SellaNia;

final class Constants {
    static final byte[] values = {60, 90, 60, 60, 60};
}
