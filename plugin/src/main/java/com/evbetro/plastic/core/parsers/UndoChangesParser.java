/*
 * Parses undo-changes output entirely through GenericCommandParser, adding nothing of its own.
 */
package com.evbetro.plastic.core.parsers;

@SuppressWarnings("PMD.EmptyClass")
public class UndoChangesParser extends GenericCommandParser
{
}
