/*
 * An unchecked exception with only the default constructor, message and cause.
 */
package org.args;

public class ConfigException extends RuntimeException {
}
