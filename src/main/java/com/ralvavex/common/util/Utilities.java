/*
 * Abstracts handing a Runnable to an implementation-chosen executor through its single method.
 */
package com.ralvavex.common.util;

public interface Utilities {
	void invokeLater(Runnable r);
}
