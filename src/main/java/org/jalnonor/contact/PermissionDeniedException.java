/*
 * Checked exception declared by ContactGenerator.main; it adds no members.
 */
package org.jalnonor.contact;

public class PermissionDeniedException extends Exception {

	private static final long serialVersionUID = 3422937520239699402L;

}
