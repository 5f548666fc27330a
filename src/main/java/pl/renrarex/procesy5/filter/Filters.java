/*
 * Declares an empty abstract class that has no members.
 */
package pl.renrarex.procesy5.filter;

abstract class Filters {
}
