/*
 * Declares a generic class with no fields or methods.
 */
package smc;

public class EfficientGenealogy<S> {
}
