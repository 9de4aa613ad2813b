/*
 * Declares an empty public class with no fields or methods.
 */
package com.org.besth.kukithirdlibs.netcenter.netfeature;

public class FutureClass {

}
