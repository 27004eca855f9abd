/*
 * Stand-in for the maker's device framework, which no registry serves: a parameter value that
 * cannot be encoded or decoded.
 */
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {

	private static final long serialVersionUID = 1L;
}
