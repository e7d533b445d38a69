/*
 * Declares an empty log record type with no fields or methods.
 */
package com.callevo.electriccloset.datatype;

public class DataLog {
}
