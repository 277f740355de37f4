/*
 * Declares an empty public class in the utils package with no members.
 */
package utils;

public class CommandLineInterface {
}
