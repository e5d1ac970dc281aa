/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

public class OlekstraTransaction {
}
