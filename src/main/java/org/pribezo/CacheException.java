/*
 * Declares an unchecked exception type that adds no fields, constructors or methods of its own.
 */
package org.pribezo;

@SuppressWarnings("serial")
public class CacheException extends RuntimeException
{
}
