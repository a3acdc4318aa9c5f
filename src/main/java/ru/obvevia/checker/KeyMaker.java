/*
 * Declares a single no-argument void method, getKey, for implementing classes.
 */
package ru.obvevia.checker;

public interface KeyMaker {
    void getKey();
}
