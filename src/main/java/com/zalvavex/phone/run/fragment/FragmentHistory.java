/*
 * Declares an empty class with no fields, methods or superclass beyond Object.
 */
package com.zalvavex.phone.run.fragment;

public class FragmentHistory {
}
