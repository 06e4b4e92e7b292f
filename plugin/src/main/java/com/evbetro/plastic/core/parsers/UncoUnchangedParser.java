/*
 * Uses GenericCommandParser unchanged, with no parsing logic of its own.
 */
package com.evbetro.plastic.core.parsers;

public class UncoUnchangedParser extends GenericCommandParser
{
}
