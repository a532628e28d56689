/*
 * Declares an empty class with no constants or members.
 */
package com.galmetix.haixiu.app;

public class HXConst {

}
