/*
 * Declares an empty class with no fields or methods.
 */
package com.renrorex.datamine.function;

public class GroupRecord {
}
