/*
 * A stateless type that MLink's createMark returns and seekMark and destroyMark accept.
 */
package com.fenvetra.jml;

public class MLMark
{
}
