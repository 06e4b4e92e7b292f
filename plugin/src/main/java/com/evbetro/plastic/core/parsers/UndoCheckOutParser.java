/*
 * Relies on MachineReadableParser unchanged, adding no parsing of its own.
 */
package com.evbetro.plastic.core.parsers;

public class UndoCheckOutParser extends MachineReadableParser
{
}
