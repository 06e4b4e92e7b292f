package com.evbetro.plastic.core.parsers;

/**
 * Output format: the private item paths, one per line. Declares nothing; all behaviour comes from ContentParser.
 */
public class FindPrivateParser extends ContentParser
{
}
